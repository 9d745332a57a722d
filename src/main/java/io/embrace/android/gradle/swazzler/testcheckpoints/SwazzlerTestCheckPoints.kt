/*
 * Implementers supply only setProperty and addPropertyItem; the default methods map each event
 * onto those two calls under the fixed keys.
 */
package io.embrace.android.gradle.swazzler.testcheckpoints

/**
 * Records what the plugin did, for the plugin's own build tests (embrace.testingCheckpoints=true).
 */
interface SwazzlerTestCheckPoints {
    fun setProperty(key: String, value: String)

    fun addPropertyItem(key: String, value: String)

    fun started() = setProperty(KEY_STARTED, "true")

    fun registered(taskName: String) = addPropertyItem(KEY_REGISTERED, taskName)

    fun executed(taskName: String) = addPropertyItem(KEY_EXECUTED, taskName)

    /**
     * Stored as class name and message, e.g. java.io.IOException: timeout; a missing message reads
     * null.
     */
    fun exception(e: Exception) = addPropertyItem(KEY_EXCEPTION, "${e.javaClass.name}: ${e.message}")

    companion object {
        const val KEY_STARTED = "started"
        const val KEY_REGISTERED = "registered"
        const val KEY_EXECUTED = "executed"
        const val KEY_EXCEPTION = "exception"
    }
}
