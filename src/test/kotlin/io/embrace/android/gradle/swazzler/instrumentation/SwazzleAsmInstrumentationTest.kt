/*
 * Builds an Android app project on a chosen AGP version, takes the release variant's AsmHost, and
 * runs hand-assembled or library class bytes through it to check which methods gain an entry hook.
 * classBytes writes ASM stub classes whose methods return at once. one wraps a single class into
 * the path-keyed map that instrument takes, then picks the result back out. method reads the
 * output into a ClassNode so that opcodes and maxStack can be inspected. Each test sets the
 * SwazzlerExtension through the lambda it passes to host, so each host sees only its own skip
 * list, flags and hook switches.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.extension.AndroidComponentsExtension
import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import io.embrace.android.gradle.swazzler.TestApps.embraceConfig
import io.embrace.android.gradle.swazzler.TestApps.hook
import io.embrace.android.gradle.swazzler.TestApps.writeApp
import io.embrace.android.gradle.swazzler.buildAppProject
import io.embrace.android.embracesdk.ViewSwazzledHooks
import io.embrace.android.embracesdk.WebViewClientSwazzledHooks
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes.ACC_PUBLIC
import org.objectweb.asm.Opcodes.ACC_STATIC
import org.objectweb.asm.Opcodes.ACC_SYNTHETIC
import org.objectweb.asm.Opcodes.ACONST_NULL
import org.objectweb.asm.Opcodes.ALOAD
import org.objectweb.asm.Opcodes.ARETURN
import org.objectweb.asm.Opcodes.ICONST_0
import org.objectweb.asm.Opcodes.INVOKESTATIC
import org.objectweb.asm.Opcodes.IRETURN
import org.objectweb.asm.Opcodes.RETURN
import org.objectweb.asm.Opcodes.V1_8
import org.objectweb.asm.tree.ClassNode

class SwazzleAsmInstrumentationTest {
    /**
     * Each host gets a fresh folder from this rule, so projects built in one test never share
     * files.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The expected value for a hooked onClick, compared against the values in the map that
     * entryHooks returns.
     */
    private val onClickHook = hook(ViewSwazzledHooks.OnClickListener::class.java, "_preOnClick")
    /**
     * The descriptor of android.view.View, spliced into the method descriptors below.
     */
    private val view = "Landroid/view/View;"

    /** The release variant's host, the plugin configured on AGP [agpVersion] by [swazzler]. */
    private fun host(agpVersion: String = "8.7.0", swazzler: SwazzlerExtension.() -> Unit = {}): Pair<AsmHost, com.android.build.api.variant.Variant> {
        // Only the release variant is declared, which is what lets variants.single() below
        // succeed; it throws if anything other than exactly one variant exists.
        val project = buildAppProject(
            writeApp(tmp.newFolder(), "src/main/embrace-config.json" to embraceConfig()),
            agpVersion,
            configure = { it.extensions.getByType(SwazzlerExtension::class.java).swazzler() }
        ) { it.declareVariant("release") }
        val variant = project.extensions.getByType(AndroidComponentsExtension::class.java).variants.single()
        return AsmHost(project, variant) to variant
    }

    /** A class whose methods (access, name, descriptor) each return at once. */
    private fun classBytes(name: String, superName: String, interfaces: List<String>, vararg methods: Triple<Int, String, String>): ByteArray {
        // COMPUTE_MAXS makes ASM work out the max stack and locals itself, so the zeros passed to
        // visitMaxs are ignored.
        val writer = ClassWriter(ClassWriter.COMPUTE_MAXS)
        writer.visit(V1_8, ACC_PUBLIC, name, null, superName, interfaces.toTypedArray())
        for ((access, method, desc) in methods) {
            writer.visitMethod(access, method, desc, null, null).apply {
                visitCode()
                // The return instruction is chosen from the descriptor's last character. V returns
                // nothing, Z pushes false with ICONST_0 and returns it, and any other ending gets
                // null with ARETURN. For example, ($view)Z ends in Z and gives ICONST_0, IRETURN.
                // The tests here only use void, boolean and object returns.
                when (desc.last()) {
                    'V' -> visitInsn(RETURN)
                    'Z' -> { visitInsn(ICONST_0); visitInsn(IRETURN) }
                    else -> { visitInsn(ACONST_NULL); visitInsn(ARETURN) }
                }
                visitMaxs(0, 0)
                visitEnd()
            }
        }
        return writer.toByteArray()
    }

    /**
     * Defaults to app/Listener, a class implementing View.OnClickListener with a no-op
     * onClick(View).
     */
    private fun listener(name: String = "app/Listener") =
        classBytes(name, "java/lang/Object", listOf("android/view/View\$OnClickListener"), Triple(ACC_PUBLIC, "onClick", "($view)V"))

    /**
     * The map key is the internal name plus .class, for example app/Listener.class, and getValue
     * throws if instrument's result lacks that entry. dependency marks the class as coming from a
     * library rather than from the app's own code.
     */
    private fun AsmHost.one(bytes: ByteArray, dependency: Boolean = false): ByteArray {
        val path = ClassReader(bytes).className + ".class"
        return instrument(mapOf(path to bytes), dependency).getValue(path)
    }

    /**
     * Parses with no flags. single() needs exactly one method of that name, so an overloaded name
     * can't be looked up here.
     */
    private fun method(bytes: ByteArray, name: String) =
        ClassNode().also { ClassReader(bytes).accept(it, 0) }.methods.single { it.name == name }

    @Test
    fun `the factory registered on the variant puts the click hook first in a compiled listener`() {
        // Below 7.1, up to 8 and from 8 on, the plugin reaches the variant API in another way.
        val hosts = listOf("7.0.4", "7.4.2", "8.7.0").map { agp ->
            host(agp).also { (_, variant) ->
                val registration = variant.instrumentation.registrations.single()
                // Registration is checked on every AGP version: this factory class, scope ALL (app
                // and dependency classes), and COPY_FRAMES, which keeps the input's frames and max
                // stack instead of recomputing them.
                assertEquals(SwazzleAsmClassVisitorFactory::class.java, registration.factoryClass)
                assertEquals(InstrumentationScope.ALL, registration.scope)
                assertEquals(FramesComputationMode.COPY_FRAMES, variant.instrumentation.framesComputationMode)
            }
        }
        // Only the last host, on AGP 8.7.0, is used to instrument; the earlier hosts are checked
        // for their registration alone.
        val instrumented = hosts.last().first.one(listener())
        assertEquals(mapOf("onClick($view)V" to onClickHook), entryHooks(instrumented))
        val onClick = method(instrumented, "onClick")
        // Labels, line numbers and frames have negative opcodes, so the filter leaves only real
        // instructions. In an instance method, the two loads are slot 0 (this) and slot 1 (the
        // View), passed to the static hook.
        val code = onClick.instructions.filter { it.opcode >= 0 }.take(3).map { it.opcode }
        assertEquals(listOf(ALOAD, ALOAD, INVOKESTATIC), code)
        // The frames and maxs are copied, so the hook's two arguments must fit the stack.
        assertTrue(onClick.maxStack >= 2)
    }

    @Test
    fun `each adapter hooks its own methods and leaves the others`() {
        val host = host().first
        // Two onLongClick methods that differ only by parameter type; only the View overload is
        // expected to get the hook.
        val longClick = classBytes(
            "app/LongClick", "java/lang/Object", listOf("android/view/View\$OnLongClickListener"),
            Triple(ACC_PUBLIC, "onLongClick", "($view)Z"), Triple(ACC_PUBLIC, "onLongClick", "(Ljava/lang/Object;)Z")
        )
        assertEquals(
            mapOf("onLongClick($view)Z" to hook(ViewSwazzledHooks.OnLongClickListener::class.java, "_preOnLongClick")),
            entryHooks(host.one(longClick))
        )
        // onLongClick outside a long-click listener is not hooked.
        assertEquals(emptyMap<String, String>(), entryHooks(host.one(classBytes("app/Other", "java/lang/Object", emptyList(), Triple(ACC_PUBLIC, "onLongClick", "($view)Z")))))

        // The client extends WebViewClient directly; onPageStarted is hooked and onPageFinished is
        // not.
        val pageStarted = "(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V"
        val client = host.one(
            classBytes(
                "app/Client", "android/webkit/WebViewClient", emptyList(),
                Triple(ACC_PUBLIC, "onPageStarted", pageStarted), Triple(ACC_PUBLIC, "onPageFinished", "(Landroid/webkit/WebView;Ljava/lang/String;)V")
            )
        )
        assertEquals(mapOf("onPageStarted$pageStarted" to hook(WebViewClientSwazzledHooks::class.java, "_preOnPageStarted")), entryHooks(client))
        // The hook call needs at least three values on the stack, so the max stack taken from the
        // input must already allow that.
        assertTrue(method(client, "onPageStarted").maxStack >= 3)

        // OkHttp's own builder, from the app's dependencies (scope ALL).
        val builder = OkHttpClient::class.java.classLoader.getResourceAsStream("okhttp3/OkHttpClient\$Builder.class")!!.readBytes()
        assertEquals(
            mapOf("build()Lokhttp3/OkHttpClient;" to hook(io.embrace.android.embracesdk.okhttp3.swazzle.callback.okhttp3.OkHttpClient.Builder::class.java, "_preBuild")),
            entryHooks(host.one(builder, dependency = true))
        )
    }

    @Test
    fun `static synthetic lambdas taking a View get the click hook without a listener`() {
        val host = host().first
        // Only lambda$bind$0 qualifies: plain is static but not synthetic, and lambda$bind$1 is
        // synthetic but takes a String before the View.
        val lambdas = host.one(
            classBytes(
                "app/Screen", "java/lang/Object", emptyList(),
                Triple(ACC_STATIC or ACC_SYNTHETIC, "lambda\$bind\$0", "($view)V"),
                Triple(ACC_STATIC, "plain", "($view)V"),
                Triple(ACC_STATIC or ACC_SYNTHETIC, "lambda\$bind\$1", "(Ljava/lang/String;$view)V")
            )
        )
        assertEquals(mapOf("lambda\$bind\$0($view)V" to onClickHook), entryHooks(lambdas))
        val code = method(lambdas, "lambda\$bind\$0").instructions.filter { it.opcode >= 0 }.take(3).map { it.opcode }
        // A static method has no this, so ACONST_NULL fills the listener argument and the View is
        // loaded from slot 0.
        assertEquals(listOf(ACONST_NULL, ALOAD, INVOKESTATIC), code)
    }

    @Test
    fun `the skip list, the disabled flag and the hook switches keep classes as they are`() {
        // The pattern app.skipped.* matches the dotted name app.skipped.Listener, so that class
        // comes back byte for byte while app/Listener on the same host is still hooked.
        val skipped = listener("app/skipped/Listener")
        val skipping = host { classSkipList.add("app.skipped.*") }.first
        assertArrayEquals(skipped, skipping.one(skipped))
        assertEquals(mapOf("onClick($view)V" to onClickHook), entryHooks(skipping.one(listener())))

        // disableSwazzling returns the input unchanged, while turning off instrumentOnClick only
        // leaves the listener without an entry hook.
        assertArrayEquals(listener(), host { disableSwazzling.set(true) }.first.one(listener()))
        assertEquals(emptyMap<String, String>(), entryHooks(host { instrumentOnClick.set(false) }.first.one(listener())))
    }

    @Test
    fun `firebase messaging is hooked only when enabled`() {
        // A FirebaseMessagingService subclass: left unhooked by default, and given
        // _onMessageReceived only once instrumentFirebaseMessaging is set.
        val service = classBytes(
            "app/Messages", "com/google/firebase/messaging/FirebaseMessagingService", emptyList(),
            Triple(ACC_PUBLIC, "onMessageReceived", "(Lcom/google/firebase/messaging/RemoteMessage;)V")
        )
        assertEquals(emptyMap<String, String>(), entryHooks(host().first.one(service)))
        assertEquals(
            mapOf(
                "onMessageReceived(Lcom/google/firebase/messaging/RemoteMessage;)V" to
                    "io.embrace.android.embracesdk.fcm.swazzle.callback.com.android.fcm.FirebaseSwazzledHooks._onMessageReceived" +
                        "(Lcom/google/firebase/messaging/RemoteMessage;)V"
            ),
            entryHooks(host { instrumentFirebaseMessaging.set(true) }.first.one(service))
        )
    }
}
