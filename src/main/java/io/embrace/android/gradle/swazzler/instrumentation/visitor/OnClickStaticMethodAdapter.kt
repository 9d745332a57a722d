/*
 * Adapter for click lambdas compiled as static methods, where the View is the first local.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Calls ViewSwazzledHooks.OnClickListener._preOnClick(null, view) at the start of a static synthetic
 * lambda body taking the clicked View: there is no listener instance to pass.
 */
internal class OnClickStaticMethodAdapter(api: Int, mv: MethodVisitor?) :
    HookMethodAdapter(api, mv, ON_CLICK_HOOK_OWNER, ON_CLICK_HOOK_NAME, ON_CLICK_HOOK_DESCRIPTOR) {

    /**
     * null fills the listener argument first, then slot 0, which holds the View in a static
     * method; both count as stack slots, so 2.
     */
    override fun loadHookArguments(): Int {
        visitInsn(Opcodes.ACONST_NULL)
        visitVarInsn(Opcodes.ALOAD, 0)
        return 2
    }
}
