/*
 * Registers a per-variant task under a name built from a base name and the variant, records it
 * with the test checkpoints, and defers all task setup until Gradle realizes the task. The second
 * function does the same registration and is exposed to the JVM as registerVariantTask.
 */
package io.embrace.android.gradle.swazzler.plugin

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.service.sentry.SentryVariantData
import io.embrace.android.gradle.swazzler.testcheckpoints.TestCheckpointsExtension
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

/**
 * Registers lazily, so action runs only when the task is realized (through GradleTask.init, which
 * also hands the task its variant data), but the checkpoint is recorded at registration time.
 */
fun <T : GradleTask> Project.registerTask(
    name: String,
    taskClass: Class<T>,
    variant: ApplicationVariant,
    sentryVariantData: Provider<SentryVariantData>,
    action: Action<T>? = null
): TaskProvider<T> {
    // For example, name "upload" with variant "release" gives "uploadRelease".
    val taskName = name + variant.name.capitalize()
    // Logged before the checkpoint lookup, so it appears even when that lookup throws.
    logger.info("Registering task=$taskName")
    // Throws IllegalStateException if TestCheckpointsExtension has not been added to the project
    // before registration.
    val testCheckpoints =
        checkNotNull(extensions.findByType(TestCheckpointsExtension::class.java)).testCheckpoints.get()
    // This block is the configuration action Gradle runs when it realizes the task; registering
    // alone does not create it.
    val newTask = tasks.register(taskName, taskClass) { task ->
        task.init(AndroidCompactedVariantData.from(variant), sentryVariantData, action)
        // Runs after init, so a failure in init skips this message.
        logger.debug("Task=$taskName configured.")
    }

    // Recorded even if the task is never realized, so the checkpoints reflect registration, not
    // execution.
    testCheckpoints.registered(taskName = taskName)
    logger.debug("Task=$taskName registered.")

    // A lazy handle; calling get() on it realizes the task and runs the block above.
    return newTask
}

/**
 * Same as [Project.registerTask], called with the project as first argument.
 */
@JvmName("registerVariantTask")
fun <T : GradleTask> registerTask(
    project: Project,
    taskName: String,
    taskClass: Class<T>,
    variant: ApplicationVariant,
    sentryVariantData: Provider<SentryVariantData>,
    action: Action<T>? = null
): TaskProvider<T> = project.registerTask(taskName, taskClass, variant, sentryVariantData, action)
