@file:JvmName("TaskRegisterKt")

package io.embrace.android.gradle.swazzler.plugin

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.service.sentry.SentryVariantData
import io.embrace.android.gradle.swazzler.testcheckpoints.TestCheckpointsExtension
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

/**
 * Registers lazily, so action runs only when the task is realized, but the checkpoint is recorded
 * at registration time. The sentryVariantData parameter is not used here.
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
    logger.info("Registering task=$taskName")
    // Throws IllegalStateException if TestCheckpointsExtension has not been added to the project
    // before registration.
    val testCheckpoints =
        checkNotNull(extensions.findByType(TestCheckpointsExtension::class.java)).testCheckpoints.get()
    val newTask = tasks.register(taskName, taskClass) { task ->
        action?.execute(task)
        logger.debug("Task=$taskName configured.")
    }

    testCheckpoints.registered(taskName = taskName)
    logger.debug("Task=$taskName registered.")

    return newTask
}
