/*
 * Lets tasks be handed the checkpoints through a property.
 */
package io.embrace.android.gradle.swazzler.testcheckpoints

import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * A task that records its checkpoints through the shared [SwazzlerTestCheckPoints].
 */
interface TestCheckpointsAwareTask : Task {
    /**
     * Internal, so the checkpoints object is not treated as a task input.
     */
    @get:Internal
    val testCheckpoints: Property<SwazzlerTestCheckPoints>
}
