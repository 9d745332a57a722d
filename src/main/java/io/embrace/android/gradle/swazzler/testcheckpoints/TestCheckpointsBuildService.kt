/*
 * Forwards both recording calls to a delegate picked from the parameters, so callers never check
 * whether checkpoints are enabled.
 */
package io.embrace.android.gradle.swazzler.testcheckpoints

import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * One [SwazzlerTestCheckPoints] for the whole build: it writes the checkpoints file in the root
 * project directory when enabled, and does nothing otherwise.
 */
abstract class TestCheckpointsBuildService :
    BuildService<TestCheckpointsBuildService.Params>,
    SwazzlerTestCheckPoints {

    interface Params : BuildServiceParameters {
        val rootProjectDirectory: DirectoryProperty
        // Not named isTestCheckpointsEnabled: Gradle needs a get... method for the property.
        val testCheckpointsEnabled: Property<Boolean>
    }

    /**
     * Chosen on first use. An unset flag counts as false, and the root directory is read only when
     * checkpoints are enabled.
     */
    private val delegate: SwazzlerTestCheckPoints by lazy {
        if (parameters.testCheckpointsEnabled.getOrElse(false)) {
            DefaultTestCheckpoints(parameters.rootProjectDirectory.get())
        } else {
            NoOpTestCheckpoints()
        }
    }

    /**
     * Synchronized because one service instance is shared by all tasks, which may call it
     * concurrently.
     */
    @Synchronized
    override fun setProperty(key: String, value: String) = delegate.setProperty(key, value)

    @Synchronized
    override fun addPropertyItem(key: String, value: String) = delegate.addPropertyItem(key, value)
}
