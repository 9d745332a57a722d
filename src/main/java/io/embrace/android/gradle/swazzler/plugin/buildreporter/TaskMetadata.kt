package io.embrace.android.gradle.swazzler.plugin.buildreporter

/**
 * Timing and outcome of a single task.
 */
data class TaskMetadata(
    val taskName: String,
    val variant: String,
    val startTime: Long,
    val endTime: Long,
    val metadataResult: TaskMetadataResult
)
