/*
 * Injects the Firebase message hook at the top of the wrapped method, passing along the method's
 * first parameter.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Calls FirebaseSwazzledHooks._onMessageReceived(remoteMessage) at the start of onMessageReceived.
 */
internal class FirebaseMessagingServiceMethodAdapter(api: Int, mv: MethodVisitor?) : HookMethodAdapter(
    api,
    mv,
    "io/embrace/android/embracesdk/fcm/swazzle/callback/com/android/fcm/FirebaseSwazzledHooks",
    "_onMessageReceived",
    "(Lcom/google/firebase/messaging/RemoteMessage;)V"
) {

    /**
     * Slot 0 is this, so slot 1 is the RemoteMessage parameter; one reference takes one stack
     * slot, matching the descriptor's single argument.
     */
    override fun loadHookArguments(): Int {
        visitVarInsn(Opcodes.ALOAD, 1)
        return 1
    }
}
