/*
 * Injects the long-click hook, passing the listener and the clicked View before the method's own
 * code.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Calls ViewSwazzledHooks.OnLongClickListener._preOnLongClick(this, view) at the start of onLongClick(View).
 */
internal class OnLongClickMethodAdapter(api: Int, mv: MethodVisitor?) : HookMethodAdapter(
    api,
    mv,
    "io/embrace/android/embracesdk/ViewSwazzledHooks\$OnLongClickListener",
    "_preOnLongClick",
    "(Landroid/view/View\$OnLongClickListener;Landroid/view/View;)V"
) {

    /**
     * Slot 0 is this, the listener, and slot 1 the View, matching the descriptor order; two stack
     * slots.
     */
    override fun loadHookArguments(): Int {
        visitVarInsn(Opcodes.ALOAD, 0)
        visitVarInsn(Opcodes.ALOAD, 1)
        return 2
    }
}
