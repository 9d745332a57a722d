/*
 * Base of the method adapters: a subclass names a static hook and pushes its arguments, and this
 * class emits the call before the original body and widens maxStack to fit.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Calls a static hook at the start of the method's code, before its first instruction.
 *
 * Frames and maxs are copied from the original class (COPY_FRAMES), so the maximum stack size is
 * raised to hold the hook's arguments.
 */
internal abstract class HookMethodAdapter(
    api: Int,
    mv: MethodVisitor?,
    private val hookOwner: String,
    private val hookName: String,
    private val hookDescriptor: String,
) : MethodVisitor(api, mv) {

    /**
     * Pushes the hook's arguments and returns how many stack slots they take.
     */
    protected abstract fun loadHookArguments(): Int

    /**
     * Set in visitCode and read in visitMaxs, which ASM calls later for the same method.
     */
    private var hookStackSize = 0

    /**
     * ASM calls visitCode only for methods with a body, so abstract and native methods get no
     * hook.
     */
    override fun visitCode() {
        // Passed on first so the downstream visitor starts the code before the hook's instructions
        // arrive.
        super.visitCode()
        hookStackSize = loadHookArguments()
        // Every hook descriptor shown ends in V, so the stack is empty again when the original
        // first instruction runs.
        super.visitMethodInsn(Opcodes.INVOKESTATIC, hookOwner, hookName, hookDescriptor, false)
    }

    override fun visitMaxs(maxStack: Int, maxLocals: Int) {
        // The hook runs on an empty stack before any original instruction, so its need does not
        // add to the original depth; maxStack 1 with three hook arguments gives 3.
        super.visitMaxs(maxOf(maxStack, hookStackSize), maxLocals)
    }
}
