/*
 * Exception type for failures inside the plugin's tasks, with or without a cause.
 */
package io.embrace.android.gradle.swazzler.plugin

/**
 * Thrown when one of the plugin's tasks fails to configure or run. Unchecked, like its parent.
 */
class TaskException : SwazzlerException {
    constructor(message: String) : super(message)

    /**
     * Keeps the underlying failure as the cause, so its stack trace is reported with the task
     * error.
     */
    constructor(message: String, cause: Throwable) : super(message, cause)
}
