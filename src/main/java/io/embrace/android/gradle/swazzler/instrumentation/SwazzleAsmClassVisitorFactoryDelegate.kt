package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.InstrumentationContext
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.instrumentation.visitor.FirebaseMessagingServiceClassAdapter
import io.embrace.android.gradle.swazzler.instrumentation.visitor.OkHttpClassAdapter
import io.embrace.android.gradle.swazzler.instrumentation.visitor.OnClickClassAdapter
import io.embrace.android.gradle.swazzler.instrumentation.visitor.OnLongClickClassAdapter
import io.embrace.android.gradle.swazzler.instrumentation.visitor.WebViewClientClassAdapter
import java.io.OutputStreamWriter
import java.io.PrintWriter
import org.gradle.api.provider.Property
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.util.TraceClassVisitor

/**
 * Creates the chain of swazzle class visitors for the current class.
 */
internal fun createClassVisitorImpl(
    classContext: ClassContext,
    nextClassVisitor: ClassVisitor,
    instrumentationContext: InstrumentationContext,
    parameters: Property<SwazzleParams>,
    logger: (() -> String?) -> Unit
): ClassVisitor {
    val api: Int = instrumentationContext.apiVersion.get()
    // Each adapter wraps the current visitor, so the last one added sees the class first and the
    // trace visitor, added first, prints the output of all adapters after it.
    var classVisitor: ClassVisitor = nextClassVisitor
    val currentClassName = classContext.currentClassData.className

    // The message is built lazily, so the string with interfaces and superclasses is only
    // formatted if the logger evaluates it.
    logger {
        "Visited $currentClassName. Interfaces=${classContext.currentClassData.interfaces} " +
            "SuperClasses=${classContext.currentClassData.superClasses}"
    }

    // Insert a class visitor in the chain which logs the modified class code for debugging purposes and
    // only if debug level is enabled
    if (parameters.get().logLevel.get() <= Logger.EmbraceLogLevel.DEBUG) classVisitor =
        TraceClassVisitor(classVisitor, PrintWriter(OutputStreamWriter(System.out, Charsets.UTF_8)))

    // Insert a class visitor in the chain which modifies Firebase calls if opt-in is enabled
    if (parameters.get().shouldInstrumentFirebaseMessaging.get() && FirebaseMessagingServiceClassAdapter.accept(
            classContext
        )
    ) {
        // Adapters only run for classes their filter accepts and whose feature flag is set; both
        // conditions must hold.
        classVisitor = FirebaseMessagingServiceClassAdapter(api, classVisitor, logger)
        logger { "Added FirebaseMessagingServiceClassAdapter for $currentClassName." }
    }

    // Insert a class visitor in the chain which modifies WebView calls if opt-in is enabled
    if (parameters.get().shouldInstrumentWebview.get() && WebViewClientClassAdapter.accept(classContext)) {
        classVisitor = WebViewClientClassAdapter(api, classVisitor, logger)
        logger { "Added WebViewClientClassAdapter for $currentClassName." }
    }

    // Insert a class visitor in the chain which modifies OkHttp calls if opt-in is enabled
    if (parameters.get().shouldInstrumentOkHttp.get() && OkHttpClassAdapter.accept(classContext)) {
        // OkHttp is wrapped after WebView, so for a class accepted by both its adapter would run
        // before the WebView adapter.
        classVisitor = OkHttpClassAdapter(api, classVisitor, logger)
        logger { "Added OkHttpClassAdapter for $currentClassName." }
    }

    // Insert a class visitor in the chain which modifies OnLongClick calls if opt-in is enabled
    if (parameters.get().shouldInstrumentOnLongClick.get() && OnLongClickClassAdapter.accept(classContext)) {
        classVisitor = OnLongClickClassAdapter(api, classVisitor, logger)
        logger { "Added OnLongClickClassAdapter for $currentClassName." }
    }

    // Insert a class visitor in the chain which modifies OnClick calls if opt-in is enabled
    if (parameters.get().shouldInstrumentOnClick.get() && OnClickClassAdapter.accept(classContext)) {
        // The OnClick filter accepts every class, so with the flag on this adapter wraps every
        // instrumented class and is outermost.
        classVisitor = OnClickClassAdapter(api, classVisitor, logger)
        logger { "Added OnClickClassAdapter for $currentClassName." }
    }

    // With every flag off and debug logging off, the visitor passed in is returned unchanged.
    return classVisitor
}
