/*
 * Bit tests on ASM access flags, used to tell static from instance methods.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import org.objectweb.asm.Opcodes

/**
 * Reads a method's access flags.
 */
internal fun Int.isStatic(): Boolean = this and Opcodes.ACC_STATIC != 0

/**
 * For example, access 0x1008 (synthetic and static) gives true here and for isStatic, while 0x0001
 * gives false for both.
 */
internal fun Int.isSynthetic(): Boolean = this and Opcodes.ACC_SYNTHETIC != 0
