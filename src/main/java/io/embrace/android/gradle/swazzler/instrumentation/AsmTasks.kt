/*
 * Registers ASM instrumentation for the project's variants. For each variant the callback
 * receives, it sets COPY_FRAMES as the frames computation mode and then registers the swazzling
 * visitor factory, whose parameters setParameters fills from the plugin extension.
 */
@file:JvmName("AsmTasks")

package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.instrumentationScope
import org.gradle.api.Project

internal fun registerAsmTasks(
    project: Project,
    swazzlerExtension: SwazzlerExtension
) {
    // A null instrumentationScope on the project falls back to ALL, so the scope passed on is
    // never null.
    val asmInstrumentationScope = project.instrumentationScope ?: InstrumentationScope.ALL
    project.logger.debug("ASM scope=${asmInstrumentationScope.name}")

    AsmCompatibilityHelper.registerAsmFactory(project) { variant ->
        AsmCompatibilityHelper.setAsmFramesComputationMode(
            variant,
            FramesComputationMode.COPY_FRAMES,
        )

        val configuration: (SwazzleParams) -> Unit = { params ->
            setParameters(params, swazzlerExtension)
        }
        AsmCompatibilityHelper.transformClassesWith(
            variant,
            asmInstrumentationScope,
            project,
            configuration,
        )
    }
}
