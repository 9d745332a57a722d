/*
 * Picks onLongClick(View) in classes that implement the long-click listener and wraps it with the
 * hook adapter; all other methods pass through unchanged.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext
import com.google.common.annotations.VisibleForTesting
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor

/**
 * ASM Class Visitor that Swazzles OnLongClick methods.
 */
internal class OnLongClickClassAdapter(
    api: Int,
    @VisibleForTesting internal val nextClassVisitor: ClassVisitor?,
    private val logger: (() -> String?) -> Unit,
) : ClassVisitor(api, nextClassVisitor) {

    /**
     * Matches any class implementing View.OnLongClickListener, directly or inherited.
     */
    companion object : ClassVisitFilter {
        override fun accept(classContext: ClassContext): Boolean {
            // Interface names here are dotted, with $ for the nested type, unlike the slash form
            // used in descriptors.
            return classContext.currentClassData.interfaces.contains("android.view.View\$OnLongClickListener")
        }
    }

    override fun visitMethod(access: Int, name: String, desc: String, signature: String?, exceptions: Array<String>?): MethodVisitor? {
        // Fetches the next visitor's method visitor first, so the wrapper feeds the rest of the
        // chain.
        var mv: MethodVisitor? = super.visitMethod(access, name, desc, signature, exceptions)
        when {
            // Static methods are excluded because the hook loads slot 0 as the listener, and in a
            // static method that slot holds the View.
            swazzleableMethod(name, desc) && !access.isStatic() -> {
                // The logger takes a lambda, so the message is built only if the logger calls it.
                logger { "OnLongClickClassAdapter: Swazzled method $name $desc" }
                mv = OnLongClickMethodAdapter(api, mv)
            }
            else -> logger { "OnLongClickClassAdapter: Skipped method $name $desc" }
        }
        // May be null when the next visitor drops the method; ASM's MethodVisitor forwards nothing
        // when its delegate is null.
        return mv
    }

    private fun swazzleableMethod(name: String, desc: String): Boolean {
        // Exact name and descriptor match, so an onLongClick with other parameters or another
        // return type is skipped.
        return name == "onLongClick" && desc == "(Landroid/view/View;)Z"
    }
}
