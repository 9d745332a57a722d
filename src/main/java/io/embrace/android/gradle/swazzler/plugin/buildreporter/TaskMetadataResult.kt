/*
 * Turns a tooling finish event into a flat record of whether the task ran, succeeded, was skipped
 * or came from cache. Each field is chosen by a type check on the event's result. A result of none
 * of these types yields didExecute false, finishedSuccessfully false, a null skip message and
 * cache flag, and empty reasons.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.task.TaskExecutionResult
import org.gradle.tooling.events.task.TaskSkippedResult
import org.gradle.tooling.events.task.TaskSuccessResult

data class TaskMetadataResult(
    val didExecute: Boolean,
    val finishedSuccessfully: Boolean,
    val skippedMessage: String? = null,
    val executionReasons: List<String> = listOf(),
    val isFromCache: Boolean?
) {
    companion object {
        fun build(event: FinishEvent): TaskMetadataResult {
            val taskOperationResult = event.result

            val skipped = taskOperationResult is TaskSkippedResult
            // A skipped task counts as successful; an executed task needs a success result, so an
            // execution that is not a success gives false.
            val finishedSuccessfully =
                skipped || (taskOperationResult is TaskExecutionResult && taskOperationResult is TaskSuccessResult)
            val isExecution = taskOperationResult is TaskExecutionResult

            val didExecute = isExecution && !skipped
            val skipMessage = (taskOperationResult as? TaskSkippedResult)?.skipMessage
            val executionReasons = (taskOperationResult as? TaskExecutionResult)?.executionReasons ?: listOf()
            // For any result that is not a TaskSuccessResult this is null rather than false.
            val isCached = (taskOperationResult as? TaskSuccessResult)?.isFromCache

            return TaskMetadataResult(
                didExecute = didExecute,
                finishedSuccessfully = finishedSuccessfully,
                skippedMessage = skipMessage,
                executionReasons = executionReasons,
                isFromCache = isCached
            )
        }
    }
}
