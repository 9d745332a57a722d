/*
 * Collects a build's checkpoints (per-variant task outcomes, exceptions, warnings, a failure flag,
 * timing and a metadata request id) into one in-memory Checkpoints tree and serializes it to
 * compact JSON. Event methods pass data into Checkpoints, which finds or creates the
 * VariantCheckpoint and TaskCheckpoint by name. The @VisibleForTesting getters read the same tree
 * back. Exception, task and warning events are dropped when checkpointsDisabled is set, and after
 * each one that is recorded, the whole tree may be written to writer.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.common.annotations.VisibleForTesting
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.FileWriter
import java.io.IOException
import java.io.Serializable
import java.util.Collections

class BuildCheckpoints(
    private val checkpointsDisabled: Boolean = false,
    private val isTestingEnabled: Boolean = false,
    private val writer: FileWriter? = null
) {

    /**
     * Root of all recorded state: every event method and getter goes through it, and toJson
     * serializes exactly this object.
     */
    private var checkpoints: Checkpoints = Checkpoints()
    /**
     * Built on the first toJson call, so an instance that never serializes never creates a Gson.
     */
    private val gson: Gson by lazy {
        Gson()
    }

    private fun writeToFile() {
        // File output happens only in testing mode; otherwise events stay in memory only.
        if (!isTestingEnabled) {
            return
        }
        try {
            // Writes the full JSON snapshot rather than a delta; use closes the writer when the
            // block ends, and a null writer skips writing entirely.
            writer?.use { output ->
                output.write(toJson())
            }
        } catch (e: IOException) {
            // I/O failures are printed to stderr and swallowed, so recording an event never fails
            // because of the file.
            System.err.println("Exception for file: checkpoints.txt")
            e.printStackTrace()
        }
    }

    // region test-tasks APIs
    @VisibleForTesting
    fun didTaskFinishedSuccessfully(variantName: String, taskName: String): Boolean? {
        return findTask(variantName, taskName)?.finishedSuccessfully
    }

    @VisibleForTesting
    fun getExecutionReasons(variantName: String, taskName: String): List<String>? {
        return findTask(variantName, taskName)?.executionReasons
    }

    @VisibleForTesting
    fun getSkippedMessage(variantName: String, taskName: String): String? {
        return findTask(variantName, taskName)?.skippedMessage
    }

    @VisibleForTesting
    fun getTaskEndTime(variantName: String, taskName: String): Long? {
        return findTask(variantName, taskName)?.endTime
    }

    @VisibleForTesting
    fun getTaskStarTime(variantName: String, taskName: String): Long? {
        return findTask(variantName, taskName)?.startTime
    }

    @VisibleForTesting
    fun isTaskConfigured(variantName: String, taskName: String): Boolean? {
        return findTask(variantName, taskName)?.configured
    }

    @VisibleForTesting
    fun isTaskExecuted(variantName: String, taskName: String): Boolean? {
        return findTask(variantName, taskName)?.executed
    }

    @VisibleForTesting
    fun isTaskFromCache(variantName: String, taskName: String): Boolean? {
        return findTask(variantName, taskName)?.isFromCache
    }

    @VisibleForTesting
    fun isTaskRegistered(variantName: String, taskName: String): Boolean? {
        return findTask(variantName, taskName)?.registered
    }

    private fun findTask(variantName: String, taskName: String): TaskCheckpoint? {
        // Returns null only when the variant was never recorded. For a known variant, an unknown
        // task name is created with default values (times 0, flags false), so the getters above
        // then report false or 0 instead of null, and that new entry appears in later JSON.
        return checkpoints.findVariant(variantName)?.getOrCreateTask(taskName)
    }
    // endregion

    // region checkpoints APIs
    fun onException(exception: Exception): Boolean {
        // When disabled, nothing is recorded or written, and false tells the caller the event was
        // ignored.
        if (checkpointsDisabled) {
            return false
        }
        checkpoints.addException(exception)
        writeToFile()
        return true
    }

    fun onTaskEvent(taskMetadata: TaskMetadata): Boolean {
        if (checkpointsDisabled) {
            return false
        }
        checkpoints.recordTaskEvent(taskMetadata)
        writeToFile()
        return true
    }

    /**
     * Unlike the three event methods, this and the setters below ignore checkpointsDisabled and
     * never write to file; their values appear only in the next toJson.
     */
    fun onMetadataRequestId(id: String) {
        checkpoints.metadataRequestId = id
    }

    fun onWarning(warning: String): Boolean {
        if (checkpointsDisabled) {
            return false
        }
        checkpoints.addWarning(warning)
        writeToFile()
        return true
    }

    /**
     * True until onTaskFailed has been called once; nothing resets the flag.
     */
    @VisibleForTesting
    fun didBuildFinishedSuccessfully(): Boolean = !checkpoints.buildFailed

    /**
     * Read-only view over the live list, so exceptions added later still show through it.
     */
    fun getExceptions(): List<String> = Collections.unmodifiableList(checkpoints.exceptions)

    @VisibleForTesting
    fun getFirstTaskStartedExecutionTime(): Long? =
        checkpoints.buildStartedTime

    @VisibleForTesting
    fun getMetadataRequestId(): String? = checkpoints.metadataRequestId

    fun getWarnings(): List<String> = Collections.unmodifiableList(checkpoints.warnings)

    /**
     * Records the time the build finished
     */
    fun onBuildFinished(timestamp: Long) {
        checkpoints.buildEndTime = timestamp
    }

    /**
     * Marks the time the first task started execution
     */
    fun onFirstTaskStartedExecution(timestamp: Long) {
        checkpoints.buildStartedTime = timestamp
    }

    fun onTaskFailed() {
        checkpoints.buildFailed = true
    }

    // endregion
    fun toJson(): String {
        return gson.toJson(checkpoints)
    }

    private data class Checkpoints(
        @SerializedName("v")
        private val variantsCheckpoints: MutableList<VariantCheckpoint> =
            ArrayList(),
        @SerializedName("e")
        val exceptions: MutableList<String> = ArrayList(),
        @SerializedName("w")
        val warnings: MutableList<String> = ArrayList(),
        @SerializedName("bf")
        var buildFailed: Boolean = false,
        @SerializedName("bst")
        var buildStartedTime: Long? = null,
        @SerializedName("bet")
        var buildEndTime: Long? = null,
        @SerializedName("id")
        var metadataRequestId: String? = null
    ) : Serializable {

        fun addException(exception: Exception) {
            // Stores exception.toString(), which is the class name plus message, not the stack
            // trace.
            exceptions.add(exception.toString())
        }

        fun recordTaskEvent(taskMetadata: TaskMetadata) {
            // Reuses the variant and task entries when names match, so a repeated event for the
            // same task overwrites the earlier values instead of adding a second entry.
            val variantCheckpoint = getOrCreateVariant(taskMetadata.variant)
            val task = variantCheckpoint.getOrCreateTask(taskMetadata.taskName)
            task.startTime = taskMetadata.startTime
            task.endTime = taskMetadata.endTime
            task.executed = taskMetadata.metadataResult.didExecute
            task.finishedSuccessfully = taskMetadata.metadataResult.finishedSuccessfully
            task.isFromCache = taskMetadata.metadataResult.isFromCache
            task.executionReasons = taskMetadata.metadataResult.executionReasons
            task.skippedMessage = taskMetadata.metadataResult.skippedMessage
            // Any task that has had an event recorded is marked both registered and configured.
            task.registered = true
            task.configured = true
        }

        fun addWarning(warningMessage: String) {
            warnings.add(warningMessage)
        }

        @VisibleForTesting
        fun findVariant(variantName: String): VariantCheckpoint? =
            variantsCheckpoints.firstOrNull { it.variantName == variantName }

        /**
         * The name lookup runs before insertion, which keeps at most one VariantCheckpoint per
         * variant name.
         */
        fun getOrCreateVariant(variantName: String): VariantCheckpoint {
            var result = findVariant(variantName)
            if (result == null) {
                result = VariantCheckpoint(variantName)
                variantsCheckpoints.add(result)
            }
            return result
        }
    }

    /**
     * Tasks sit in a LinkedHashSet, so the JSON lists them in the order they were first seen;
     * lookup by name is a linear scan.
     */
    private data class VariantCheckpoint(
        @SerializedName("vn")
        val variantName: String,
        @SerializedName("t")
        val embraceTasks: MutableSet<TaskCheckpoint> = LinkedHashSet()
    ) : Serializable {

        fun getOrCreateTask(taskName: String): TaskCheckpoint {
            var result = embraceTasks.firstOrNull { it.taskName == taskName }
            if (result == null) {
                result = TaskCheckpoint(taskName)
                embraceTasks.add(result)
            }
            return result
        }
    }

    /**
     * Defaults describe a task known only by name: zero times, all Boolean flags false, and null
     * reasons, skipped message and cache flag, which Gson omits from the JSON.
     */
    private data class TaskCheckpoint(
        @SerializedName("tn")
        val taskName: String,
        @SerializedName("st")
        var startTime: Long = 0,
        @SerializedName("et")
        var endTime: Long = 0,
        @SerializedName("re")
        var registered: Boolean = false,
        @SerializedName("co")
        var configured: Boolean = false,
        @SerializedName("ex")
        var executed: Boolean = false,
        @SerializedName("fs")
        var finishedSuccessfully: Boolean = false,
        @SerializedName("sm")
        var skippedMessage: String? = null,
        @SerializedName("er")
        var executionReasons: List<String>? = null,
        @SerializedName("fc")
        var isFromCache: Boolean? = null
    ) : Serializable
}
