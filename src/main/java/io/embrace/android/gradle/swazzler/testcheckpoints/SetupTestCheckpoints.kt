/*
 * Builds the test-checkpoint object for a project. It registers a TestCheckpointsBuildService
 * carrying the root directory and the enabled flag, then wraps its provider in
 * ProvidedTestCheckpoints. That object is injected into every TestCheckpointsAwareTask and
 * published through a project extension. When checkpoints are enabled, it also disables every task
 * whose name contains "lint". invoke must run once per project, since the extension name can be
 * created only once.
 */
package io.embrace.android.gradle.swazzler.testcheckpoints

import io.embrace.android.gradle.swazzler.service.sentry.ProvidedTestCheckpoints
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.Project
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider

private const val TEST_CHECKPOINT_EXTENSION_NAME = "testcheckpoints-extension"

class SetupTestCheckpoints {
    operator fun invoke(
        project: Project,
        rootProjectDir: Directory,
        isTestCheckpointsEnabled: Boolean
    ): SwazzlerTestCheckPoints {
        val testCheckpoints = createCheckpoints(project, rootProjectDir, isTestCheckpointsEnabled)
        configureTasks(project, testCheckpoints, isTestCheckpointsEnabled)
        addCheckpointsExtension(project, testCheckpoints)
        return testCheckpoints
    }

    private fun configureTasks(
        project: Project,
        testCheckpoints: ProvidedTestCheckpoints,
        isTestCheckpointsEnabled: Boolean
    ) {
        // configureEach covers tasks realised later as well; disallowChanges stops other
        // configuration from replacing the checkpoints object on these tasks.
        project.tasks.withType(TestCheckpointsAwareTask::class.java).configureEach {
            it.testCheckpoints.set(testCheckpoints)
            @Suppress("Deprecation")
            it.testCheckpoints.disallowChanges()
        }

        // Lint tasks are disabled while test checkpoints are enabled.
        if (isTestCheckpointsEnabled) {
            project.logger.info("Disabling lint tasks for swazzler-tests")

            // Applies to every task in the project, including ones registered after this call, as
            // each is realised.
            project.tasks.configureEach {
                // The check is case-insensitive on the task name, so lint, lintDebug and
                // lintVitalRelease all match, as would any other task name containing those
                // letters.
                if (it.name.lowercase().contains("lint")) {
                    it.enabled = false
                }
            }
        }
    }

    private fun registerBuildService(
        project: Project,
        rootProjectDir: Directory,
        isTestCheckpointsEnabled: Boolean
    ): Provider<TestCheckpointsBuildService> {
        // If a service with this class name already exists, Gradle returns it unchanged and skips
        // this action. The first project's directory and flag then apply to all.
        return project.gradle.sharedServices.registerIfAbsent(
            /* name = */
            TestCheckpointsBuildService::class.java.name,
            /* implementationType = */
            TestCheckpointsBuildService::class.java,
            /* action = */
            @Suppress("Deprecation")
            {
                it.parameters.rootProjectDirectory.set(rootProjectDir)
                it.parameters.testCheckpointsEnabled.set(isTestCheckpointsEnabled)
            }
        )
    }

    private fun createCheckpoints(
        project: Project,
        rootProjectDir: Directory,
        isTestCheckpointsEnabled: Boolean
    ): ProvidedTestCheckpoints {
        return ProvidedTestCheckpoints(
            GradleCompatibilityHelper.forUseAtConfigurationTime(
                registerBuildService(
                    project,
                    rootProjectDir,
                    isTestCheckpointsEnabled
                )
            )
        )
    }

    /**
     * Uses project.objects so Gradle can construct the extension and its property.
     */
    private fun addCheckpointsExtension(project: Project, testCheckpoints: ProvidedTestCheckpoints) {
        project.extensions
            .create(
                TEST_CHECKPOINT_EXTENSION_NAME,
                TestCheckpointsExtension::class.java,
                project.objects
            )
            .testCheckpoints
            .set(testCheckpoints)
    }
}
