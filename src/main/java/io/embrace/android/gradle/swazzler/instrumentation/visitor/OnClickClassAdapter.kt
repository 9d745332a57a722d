/*
 * Applies to every class and swazzles two kinds of method that take a single View and return void.
 * A non-static onClick is wrapped in an OnClickMethodAdapter, and a static synthetic method of any
 * name is wrapped in an OnClickStaticMethodAdapter. All other methods keep the downstream visitor.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext
import com.google.common.annotations.VisibleForTesting
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor

/**
 * ASM Class Visitor that Swazzles OnClick methods.
 */
internal class OnClickClassAdapter(
    api: Int,
    @VisibleForTesting internal val nextClassVisitor: ClassVisitor?,
    private val logger: (() -> String?) -> Unit,
) : ClassVisitor(api, nextClassVisitor) {

    companion object : ClassVisitFilter {
        override fun accept(classContext: ClassContext): Boolean {
            // Always true, so when the onClick flag is set this adapter joins every class and the
            // per-method checks below do all the filtering.
            return true
        }
    }

    override fun visitMethod(access: Int, name: String, desc: String, signature: String?, exceptions: Array<String>?): MethodVisitor? {
        var mv: MethodVisitor? = super.visitMethod(access, name, desc, signature, exceptions)
        when {
            // A non-static onClick(View) is handled here and never reaches the next branch.
            swazzleableMethod(name, desc) && !access.isStatic() -> {
                logger { "OnClickClassAdapter: Swazzled method $name $desc" }
                mv = OnClickMethodAdapter(api, mv)
            }
            // The name is ignored here, so a static onClick(View) that is not synthetic falls
            // through to the skipped case.
            swazzleableMethod(desc) && access.isStatic() && access.isSynthetic() -> {
                logger { "OnClickClassAdapter: Swazzled synthetic method $name $desc" }
                mv = OnClickStaticMethodAdapter(api, mv)
            }
            else -> logger { "OnClickClassAdapter: Skipped method $name $desc" }
        }
        return mv
    }

    private fun swazzleableMethod(desc: String): Boolean {
        return desc == "(Landroid/view/View;)V"
    }

    private fun swazzleableMethod(name: String, desc: String): Boolean {
        return name == "onClick" && swazzleableMethod(desc)
    }
}
