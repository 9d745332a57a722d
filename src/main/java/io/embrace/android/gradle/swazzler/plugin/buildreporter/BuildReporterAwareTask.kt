/*
 * Marks tasks that can report their errors to the shared build reporter.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * A task that reports its errors to the [BuildReporter] set by [SetupExecutionPhaseBuildReporter].
 */
interface BuildReporterAwareTask : Task {
    /**
     * Internal keeps the reporter out of the task's inputs, so it does not affect up-to-date
     * checks.
     */
    @get:Internal
    val buildReporter: Property<BuildReporter>
}
