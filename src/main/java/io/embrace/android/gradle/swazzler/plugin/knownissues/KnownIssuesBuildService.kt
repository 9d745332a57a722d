package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildEventsListenerRegistryProvider
import io.embrace.android.gradle.swazzler.plugin.knownissues.KnownIssuesBuildService.KnownIssueType
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.build.event.BuildEventsListenerRegistry
import org.gradle.tooling.events.FailureResult
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener

/**
 * A [BuildService] that listens for Known issue build failures.
 */
abstract class KnownIssuesBuildService :
    BuildService<KnownIssuesBuildService.Params>, OperationCompletionListener, AutoCloseable {

    private val logger = Logger.newLogger(KnownIssuesBuildService::class.java)

    /**
     * The specific issue triggered during the failure message
     */
    private var detectedIssue: KnownIssueListener? = null

    /**
     * Built lazily so parameters are read only after registration has finished adding issue types.
     */
    val knownIssuesListeners: List<KnownIssueListener> by lazy {
        initializeKnownIssuesListeners()
    }

    override fun close() {
        // The recorded issue is reported at service shutdown, after the build ends; performAction
        // may throw here.
        detectedIssue?.performAction()
        logger.debug("Build has finished and no known issue has been found.")
    }

    @Suppress("MemberVisibilityCanBePrivate")
    protected fun initializeKnownIssuesListeners(): MutableList<KnownIssueListener> {
        val issuesListener = mutableListOf<KnownIssueListener>()

        // Each registered type adds a new listener, so a type registered twice yields two
        // listeners.
        parameters.registeredKnownIssues.get()?.let { knownIssues ->
            knownIssues.forEach { knownIssue ->
                when (knownIssue) {
                    KnownIssueType.MOSHI -> {
                        issuesListener.add(MoshiIssue())
                    }
                    KnownIssueType.IRONSOURCE -> {
                        issuesListener.add(IronSourceIssue())
                    }
                }
            }
        }
        return issuesListener
    }

    enum class KnownIssueType {
        MOSHI, IRONSOURCE
    }

    /**
     * Null events and non-failure results are ignored.
     */
    override fun onFinish(event: FinishEvent?) {
        if (event != null && hasFailedResult(event)) {
            val failureResult = event.result as FailureResult

            failureResult.failures.forEach { failure ->
                failure.description?.let { failureMessage ->
                    for (knownIssuesListener in knownIssuesListeners) {
                        if (knownIssuesListener.isKnownIssue(failureMessage)) {
                            logger.warn("Known issue=${knownIssuesListener.name} has been detected")
                            knownIssuesListener.originalStacktrace = failureMessage
                            detectedIssue = knownIssuesListener
                            // Stops at the first match across all failures; the return also skips
                            // remaining failures of this event, though a later failing event can
                            // overwrite the detected issue.
                            return
                        }
                    }
                }
            }
        }
    }

    private fun hasFailedResult(event: FinishEvent): Boolean {
        return event.result is FailureResult
    }

    interface Params : BuildServiceParameters {
        /**
         * A list with all the KnownIssues that have been registered using the [registerKnownIssueBuildService] function
         */
        val registeredKnownIssues: ListProperty<KnownIssueType>
    }
}

/**
 * Function to register the [KnownIssuesBuildService] and the [KnownIssueType]s that this build service is going to look for
 * when the build fails.
 */
fun Project.registerKnownIssueBuildService(knownIssueType: KnownIssueType) {
    // One shared service per build: registerIfAbsent keys it by class name, so the parameter block
    // runs only on the first registration; a later call adds its type to the registered parameters.
    gradle.sharedServices
        .registerIfAbsent(
            KnownIssuesBuildService::class.java.name,
            KnownIssuesBuildService::class.java
        ) { knownIssuesBuildService ->
            // Add the new type
            knownIssuesBuildService.parameters.registeredKnownIssues.add(knownIssueType)
        }
        .let { buildServiceProvider ->
            val registered = (gradle.sharedServices.registrations.getByName(KnownIssuesBuildService::class.java.name)
                .parameters as KnownIssuesBuildService.Params).registeredKnownIssues
            if (knownIssueType !in registered.get()) registered.add(knownIssueType)
            val buildEventsListenerRegistry: BuildEventsListenerRegistry? =
                objects.newInstance(BuildEventsListenerRegistryProvider::class.java).buildEventsListenerRegistry
            // If no listener registry is available, the service never receives task completion
            // events and so never detects an issue.
            buildEventsListenerRegistry?.onTaskCompletion(buildServiceProvider)
        }
}
