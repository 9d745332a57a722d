/*
 * Picks onPageStarted in WebViewClient subclasses and wraps it with the hook adapter, letting
 * every other method pass through.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext
import com.google.common.annotations.VisibleForTesting
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor

/**
 * ASM Class Visitor that Swazzles WebViewClient methods.
 */
internal class WebViewClientClassAdapter(
    api: Int,
    @VisibleForTesting internal val nextClassVisitor: ClassVisitor?,
    private val logger: (() -> String?) -> Unit,
) : ClassVisitor(api, nextClassVisitor) {

    /**
     * Matches any class with WebViewClient among its superclasses, direct or inherited.
     */
    companion object : ClassVisitFilter {
        override fun accept(classContext: ClassContext): Boolean {
            return classContext.currentClassData.superClasses.contains("android.webkit.WebViewClient")
        }
    }

    override fun visitMethod(access: Int, name: String, desc: String, signature: String?, exceptions: Array<String>?): MethodVisitor? {
        // Taken from the next visitor first, so the wrapper forwards into the rest of the chain.
        var mv: MethodVisitor? = super.visitMethod(access, name, desc, signature, exceptions)
        when {
            // Matched by name and descriptor alone; access flags are not consulted here.
            swazzleableMethod(name, desc) -> {
                // Messages are lambdas, so they are built only when the logger evaluates them.
                logger { "WebViewClientClassAdapter: Swazzled method $name $desc" }
                mv = WebViewClientMethodAdapter(api, mv)
            }
            else -> logger { "WebViewClientClassAdapter: Skipped method $name $desc" }
        }
        // Returned wrapped or not; a method the next visitor dropped stays null.
        return mv
    }

    private fun swazzleableMethod(name: String, desc: String): Boolean {
        // The descriptor must match exactly, so an onPageStarted with other parameter types is
        // left alone.
        return name == "onPageStarted" &&
            desc == "(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V"
    }
}
