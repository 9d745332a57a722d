/*
 * Injects the SDK's builder callback, passing the builder instance itself, so it can act before
 * the client is built.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Calls the OkHttpClient.Builder callback _preBuild(this) at the start of OkHttpClient.Builder.build().
 */
internal class OkHttpMethodAdapter(api: Int, mv: MethodVisitor?) : HookMethodAdapter(
    api,
    mv,
    "io/embrace/android/embracesdk/okhttp3/swazzle/callback/okhttp3/OkHttpClient\$Builder",
    "_preBuild",
    "(Lokhttp3/OkHttpClient\$Builder;)V"
) {

    /**
     * In an instance method slot 0 holds this, the Builder, which matches the hook's single
     * Builder parameter.
     */
    override fun loadHookArguments(): Int {
        visitVarInsn(Opcodes.ALOAD, 0)
        return 1
    }
}
