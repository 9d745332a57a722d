/*
 * Shares the click hook's owner, name and descriptor between the instance and static click
 * adapters, and defines the instance one.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

internal const val ON_CLICK_HOOK_OWNER = "io/embrace/android/embracesdk/ViewSwazzledHooks\$OnClickListener"
internal const val ON_CLICK_HOOK_NAME = "_preOnClick"
/**
 * Takes the listener and then the View, so every adapter must push them in that order.
 */
internal const val ON_CLICK_HOOK_DESCRIPTOR = "(Landroid/view/View\$OnClickListener;Landroid/view/View;)V"

/**
 * Calls ViewSwazzledHooks.OnClickListener._preOnClick(this, view) at the start of onClick(View).
 */
internal class OnClickMethodAdapter(api: Int, mv: MethodVisitor?) :
    HookMethodAdapter(api, mv, ON_CLICK_HOOK_OWNER, ON_CLICK_HOOK_NAME, ON_CLICK_HOOK_DESCRIPTOR) {

    /**
     * Pushes this (slot 0) and the View parameter (slot 1): two references, two stack slots.
     */
    override fun loadHookArguments(): Int {
        visitVarInsn(Opcodes.ALOAD, 0)
        visitVarInsn(Opcodes.ALOAD, 1)
        return 2
    }
}
