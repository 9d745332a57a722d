/*
 * Supplies AGP with the ASM class visitors that perform swazzling, configured by SwazzleParams.
 * For each class, isInstrumentable rejects it when instrumentation is disabled or the configured
 * filter skips its name. createClassVisitor hands visitor construction to createClassVisitorImpl
 * with the instrumentation context, parameters and verbose logger.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleFilter
import org.objectweb.asm.ClassVisitor

private val logger =
    Logger.newLogger(SwazzleAsmClassVisitorFactory::class.java)

/**
 * Factory creating the ASM class visitors used for swazzling.
 */
internal abstract class SwazzleAsmClassVisitorFactory : AsmClassVisitorFactory<SwazzleParams> {

    private fun logVerbose(msg: () -> String?) {
        val logLevel = parameters.get().logLevel.get()

        // The message lambda runs only when the configured level is at or below INFO, so no string
        // is built otherwise; a null result is logged as an empty string.
        if (logLevel <= Logger.EmbraceLogLevel.INFO) {
            logger.info(msg().orEmpty())
        }
    }

    override fun createClassVisitor(
        classContext: ClassContext,
        nextClassVisitor: ClassVisitor
    ): ClassVisitor = createClassVisitorImpl(classContext, nextClassVisitor, instrumentationContext, parameters, ::logVerbose)

    override fun isInstrumentable(classData: ClassData): Boolean {
        val params = parameters.get()
        // The disabled check comes first, so when disabled is set the filter is never consulted.
        if (params.disabled.get()) {
            logVerbose { "Skipped instrumentation for ${classData.className} (disabled)." }
            return false
        }

        if (params.swazzleFilter.get().shouldSkip(classData.className)) {
            logVerbose { "Skipped instrumentation for ${classData.className} (user classSkipList)." }
            return false
        }

        return true
    }
}
