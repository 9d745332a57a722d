/*
 * Injects the page-start hook, forwarding the method's three parameters to the SDK before the
 * override's own code.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Calls WebViewClientSwazzledHooks._preOnPageStarted(view, url, favicon) at the start of onPageStarted.
 */
internal class WebViewClientMethodAdapter(api: Int, mv: MethodVisitor?) : HookMethodAdapter(
    api,
    mv,
    "io/embrace/android/embracesdk/WebViewClientSwazzledHooks",
    "_preOnPageStarted",
    "(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V"
) {

    /**
     * Slots 1 to 3 hold view, url and favicon; this, in slot 0, is not passed, so three stack
     * slots.
     */
    override fun loadHookArguments(): Int {
        visitVarInsn(Opcodes.ALOAD, 1)
        visitVarInsn(Opcodes.ALOAD, 2)
        visitVarInsn(Opcodes.ALOAD, 3)
        return 3
    }
}
