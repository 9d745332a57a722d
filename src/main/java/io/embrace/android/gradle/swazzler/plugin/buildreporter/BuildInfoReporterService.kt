/*
 * Collects build timing and task outcome data from Gradle task finish events and sends it upstream
 * when the build service closes. Gradle calls onFinish for each finished operation: the first
 * event stamps the first-task time, the first result that is neither skipped nor successful
 * records a failure once, and recognized task names become TaskMetadata entries in a lazily built
 * BuildCheckpoints. On close, the build-finished time is recorded and then static data and
 * checkpoints go out through the injected sender, static first. When the collect-data-disabled
 * flag is true, onFinish and close return before touching the checkpoints.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.common.annotations.VisibleForTesting
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProviderBuildService
import io.embrace.android.gradle.swazzler.util.Clock
import io.embrace.android.gradle.swazzler.util.SystemClock
import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener
import org.gradle.tooling.events.task.TaskExecutionResult
import org.gradle.tooling.events.task.TaskSkippedResult
import org.gradle.tooling.events.task.TaskSuccessResult

/**
 * Build Service used to listen for build lifecycle events and report collected information upstream when the build
 * finishes.
 */
internal abstract class BuildInfoReporterService : BuildService<BuildInfoReporterService.Params>, AutoCloseable,
    OperationCompletionListener, BuildReporter {

    /**
     * Properties to pass into the build service.
     */
    interface Params : BuildServiceParameters {
        /**
         * The boolean properties are read with get(), so they must have a value; buildStaticData
         * is checked with isPresent and may be left unset.
         */
        fun getIsCollectBuildDataDisabled(): Property<Boolean>
        fun getIsTesting(): Property<Boolean>
        fun getDidGradleConfigurationPhaseRan(): Property<Boolean>
        val dependencyInjectionProvider: Property<DependencyInjectionProviderBuildService>
        val buildStaticData: Property<BuildStaticData>
    }

    /**
     * Matched by substring, case-sensitively; the first listed entry contained in a task name
     * wins, and the text after it becomes the variant.
     */
    @VisibleForTesting
    val embraceTasks = listOf<String>(
        "injectEmbraceResources",
        "deobfuscationMappingCompressionTask",
        "deobfuscationMappingUploadTask",
        "cleanEmbraceProjectFor",
        "embraceRNSourcemapGeneratorFor",
        "ndkUploadTask",
        "cleanEmbraceSwazzlingRulesFor",
        "generateEmbraceSwazzlingRulesFor",
    )

    /**
     * Lazy, so parameters are only read on first use; subclasses can swap the instance by
     * overriding initializeBuildCheckpoints.
     */
    private val buildCheckpoints: BuildCheckpoints by lazy { initializeBuildCheckpoints() }

    private val clock: Clock by lazy { initializeClock() }

    /**
     * Stays null until the first event and then works as a once-only flag.
     */
    @VisibleForTesting
    protected var firstTaskExecutionTime: Long? = null

    /**
     * Once true, later events skip the check, so onTaskFailed is called at most once per build.
     */
    @VisibleForTesting
    protected var hasAnyTaskFailed: Boolean = false

    /**
     * No per-task configuration is needed here.
     */
    override fun configureTask(task: Task) {
        // do nothing
    }

    /**
     * Initializes a [BuildCheckpoints] instance and returns it.
     */
    protected open fun initializeBuildCheckpoints(): BuildCheckpoints {
        return BuildCheckpoints(
            checkpointsDisabled = parameters.getIsCollectBuildDataDisabled().get(),
            isTestingEnabled = parameters.getIsTesting().get()
        )
    }

    /**
     * Initializes and returns a new [Clock] instance.
     */
    protected open fun initializeClock(): Clock {
        // Open so a subclass can supply a different Clock.
        return SystemClock()
    }

    /**
     * [BuildReporter] method, records exceptions that happen while collecting build information.
     */
    override fun onException(exception: Exception) {
        buildCheckpoints.onException(exception)
    }

    /**
     * Marks the end of the build and reports the static and dynamic data collected up to this point.
     */
    override fun close() {
        // With collection disabled, neither the finish time nor any data is sent.
        if (parameters.getIsCollectBuildDataDisabled().get()) {
            return
        }
        // mark the end of the build
        buildCheckpoints.onBuildFinished(clock.now())
        reportCollectedData()
    }

    /**
     * [OperationCompletionListener] method, capture task events.
     */
    override fun onFinish(event: FinishEvent?) {
        if (parameters.getIsCollectBuildDataDisabled().get()) {
            return
        }

        if (event == null) {
            return
        }

        // Runs before parsing, so even an event with no matching metadata sets the first-task time
        // and can mark a failure.
        recordFirstTaskExecution(event)
        trackTaskFailure(event)
        val taskMetadata = resolveTaskMetadata(event)
        if (taskMetadata != null) {
            buildCheckpoints.onTaskEvent(taskMetadata)
        }
    }

    override fun reportDynamicData(metadataRequestId: String) {
        // Stored first so the checkpoints sent next carry the request id.
        buildCheckpoints.onMetadataRequestId(metadataRequestId)
        parameters.dependencyInjectionProvider.get().buildDataSender.sendDynamicData(buildCheckpoints)
    }

    override fun reportStaticData(staticData: BuildStaticData) {
        parameters.dependencyInjectionProvider.get().buildDataSender.sendStaticData(staticData)
    }

    /**
     * The first non-null result wins, so a name that fits both the transform pattern and an
     * embrace task is reported as a transform.
     */
    private fun resolveTaskMetadata(event: FinishEvent): TaskMetadata? =
        // Tries the transform, swazzle and embrace task parsers in this order.
        parseTransformMetadata(event) ?: parseSwazzleMetadata(event) ?: findEmbraceTaskMetadata(event)

    private fun recordFirstTaskExecution(event: FinishEvent) {
        if (firstTaskExecutionTime == null) {
            // Uses the clock at the moment the first event finishes, not the task's own start time
            // from the event.
            val now = clock.now().also { firstTaskExecutionTime = it }
            buildCheckpoints.onFirstTaskStartedExecution(now)
        }
    }

    private fun trackTaskFailure(event: FinishEvent) {
        if (!hasAnyTaskFailed) {
            // Any result that is neither skipped nor a success counts as a failure.
            val taskFailed = if (isTaskSkipped(event) || isTaskSuccessful(event)) {
                false
            } else {
                buildCheckpoints.onTaskFailed()
                true
            }
            // Only assigned while still false, so a failure is never cleared.
            hasAnyTaskFailed = taskFailed
        }
    }

    private fun isTaskSkipped(event: FinishEvent) = event.result is TaskSkippedResult

    /**
     * Both checks must hold for the result to count as a success.
     */
    private fun isTaskSuccessful(event: FinishEvent) = event.result is TaskExecutionResult && event.result is TaskSuccessResult

    private fun findEmbraceTaskMetadata(
        event: FinishEvent,
    ): TaskMetadata? {
        val taskName = event.descriptor.name
        val taskType = embraceTasks.firstOrNull { embraceTaskType ->
            taskName.contains(embraceTaskType)
        } ?: return null

        // For "generateEmbraceSwazzlingRulesForDemoDebug" the type is
        // "generateEmbraceSwazzlingRulesFor" and the variant is "DemoDebug"; substringAfter uses
        // the first occurrence.
        val productFlavor = taskName.substringAfter(taskType)
        return TaskMetadata(
            taskName = taskType,
            variant = productFlavor,
            startTime = event.result.getStartTime(),
            endTime = event.result.getEndTime(),
            metadataResult = TaskMetadataResult.build(event)
        )
    }

    private fun parseSwazzleMetadata(event: FinishEvent): TaskMetadata? =
        if (parseIsSwazzleTransform(event)) {
            // 30 is the length of the matched marker, so "transformClassesWithSwazzleForDebug"
            // gives index 0 + 30 and variant "Debug".
            TaskMetadata(
                taskName = event.descriptor.name,
                variant = event.descriptor.name.substring(
                    event.descriptor.name.lastIndexOf("transformClassesWithswazzleFor", ignoreCase = true) + 30
                ),
                metadataResult = TaskMetadataResult.build(event),
                startTime = event.result.getStartTime(),
                endTime = event.result.getEndTime()
            )
        } else null

    private fun parseTransformMetadata(
        event: FinishEvent
    ): TaskMetadata? {
        return if (isTransformEvent(event)) {
            val taskName = event.descriptor.name
            // For "transformDebugClassesWithAsm", start is 0 + 9 = 9 and end is 14, so the variant
            // is "Debug"; these lookups are case-sensitive, unlike isTransformEvent.
            val transformStart = taskName.lastIndexOf("transform") + "transform".length
            val transformEnd = taskName.lastIndexOf("ClassesWithAsm")

            TaskMetadata(
                taskName = taskName,
                variant = taskName.substring(transformStart, transformEnd),
                startTime = event.result.getStartTime(),
                endTime = event.result.getEndTime(),
                metadataResult = TaskMetadataResult.build(event)
            )
        } else null
    }

    /**
     * Both tests ignore case.
     */
    private fun isTransformEvent(event: FinishEvent) =
        event.descriptor.name.contains("transform", ignoreCase = true) &&
            event.descriptor.name.endsWith("ClassesWithAsm", ignoreCase = true)

    private fun parseIsSwazzleTransform(
        event: FinishEvent
    ): Boolean {
        val taskName = event.descriptor.name

        return taskName.contains("transformClassesWithswazzleFor", ignoreCase = true)
    }

    private fun reportCollectedData() {
        // Without static data nothing is sent, including the dynamic checkpoints.
        if (parameters.buildStaticData.isPresent) {
            // Copies the parameter value and overrides only didGradleConfigurationPhaseRan with
            // the current flag.
            val staticData = parameters.buildStaticData.get().copy(
                didGradleConfigurationPhaseRan = parameters.getDidGradleConfigurationPhaseRan().get()
            )

            // send the static data. The same static data object is used for both calls.
            reportStaticData(staticData)
            // Sent after onBuildFinished in close, so the checkpoints include the finish time and
            // use the static data's request id.
            reportDynamicData(staticData.metadataRequestId)
        }
    }
}
