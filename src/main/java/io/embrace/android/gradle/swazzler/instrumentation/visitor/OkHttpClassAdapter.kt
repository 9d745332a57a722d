/*
 * Targets only the nested OkHttpClient Builder class and, within it, only the no-argument build()
 * method returning OkHttpClient. That method's visitor is wrapped in an OkHttpMethodAdapter, and
 * every other method passes through with a log line.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext
import com.google.common.annotations.VisibleForTesting
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor

/**
 * ASM Class Visitor that Swazzles OkHttp methods.
 */
internal class OkHttpClassAdapter(
    api: Int,
    @VisibleForTesting internal val nextClassVisitor: ClassVisitor?,
    private val logger: (() -> String?) -> Unit,
) : ClassVisitor(api, nextClassVisitor) {

    companion object : ClassVisitFilter {
        override fun accept(classContext: ClassContext): Boolean {
            // This is an exact name check in dotted form, with $ for the nested class, so
            // subclasses of the Builder do not match.
            return classContext.currentClassData.className == "okhttp3.OkHttpClient\$Builder"
        }
    }

    override fun visitMethod(access: Int, name: String, desc: String, signature: String?, exceptions: Array<String>?): MethodVisitor? {
        var mv: MethodVisitor? = super.visitMethod(access, name, desc, signature, exceptions)
        when {
            swazzleableMethod(name, desc) -> {
                logger { "OkHttpClassAdapter: Swazzled method $name $desc" }
                mv = OkHttpMethodAdapter(api, mv)
            }
            else -> logger { "OkHttpClassAdapter: Skipped method $name $desc" }
        }
        return mv
    }

    private fun swazzleableMethod(name: String, desc: String): Boolean {
        // The descriptor uses the slash-separated internal form, unlike the dotted class name
        // checked in accept.
        return name == "build" && desc == "()Lokhttp3/OkHttpClient;"
    }
}
