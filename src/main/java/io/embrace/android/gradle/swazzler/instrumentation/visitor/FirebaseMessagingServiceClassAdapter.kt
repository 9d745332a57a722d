/*
 * Wraps the onMessageReceived(RemoteMessage) method of classes that descend from
 * FirebaseMessagingService in a FirebaseMessagingServiceMethodAdapter. Every other method keeps
 * the visitor that the next link returned. The companion filter is checked before this adapter
 * joins the chain, and each visited method is logged as swazzled or skipped.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext
import com.google.common.annotations.VisibleForTesting
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor

/**
 * ASM Class Visitor that Swazzles FirebaseMessagingService methods.
 */
internal class FirebaseMessagingServiceClassAdapter(
    api: Int,
    @VisibleForTesting internal val nextClassVisitor: ClassVisitor?,
    private val logger: (() -> String?) -> Unit,
) : ClassVisitor(api, nextClassVisitor) {

    companion object : ClassVisitFilter {
        override fun accept(classContext: ClassContext): Boolean {
            // Matches when the name appears anywhere in superClasses, not only when it is the
            // direct parent.
            return classContext.currentClassData.superClasses.contains("com.google.firebase.messaging.FirebaseMessagingService")
        }
    }

    override fun visitMethod(access: Int, name: String, desc: String, signature: String?, exceptions: Array<String>?): MethodVisitor? {
        // Asking super first gets the downstream visitor, so the method adapter wraps it and its
        // edits flow on down the chain.
        var mv: MethodVisitor? = super.visitMethod(access, name, desc, signature, exceptions)

        when {
            swazzleableMethod(name, desc) -> {
                logger { "FirebaseMessagingServiceClassAdapter: Swazzled method $name $desc" }
                mv = FirebaseMessagingServiceMethodAdapter(api, mv)
            }
            else -> logger { "FirebaseMessagingServiceClassAdapter: Skipped method $name $desc" }
        }

        return mv
    }

    /**
     * Both name and descriptor must match: one RemoteMessage argument and a void return, so
     * overloads with other descriptors are skipped.
     */
    private fun swazzleableMethod(name: String, desc: String): Boolean = (
        name == "onMessageReceived" &&
            desc == "(Lcom/google/firebase/messaging/RemoteMessage;)V"
        )
}
