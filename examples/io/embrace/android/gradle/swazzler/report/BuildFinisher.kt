/*
 * Ends an in-process build by hand. finishBuild reaches the build events registry through the
 * plugin's registry provider and hands each completion listener a task-finish event built by
 * taskFinished. Only then does it stop the shared build services, so services close after every
 * listener has seen every task result.
 */
package io.embrace.android.gradle.swazzler.report

import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildEventsListenerRegistryProvider
import org.gradle.api.Project
import org.gradle.api.services.internal.BuildServiceProvider
import org.gradle.internal.build.event.BuildEventListenerRegistryInternal
import org.gradle.tooling.Failure
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener
import org.gradle.tooling.events.OperationDescriptor
import org.gradle.tooling.events.OperationResult
import org.gradle.tooling.events.task.TaskExecutionResult
import org.gradle.tooling.events.task.TaskFailureResult
import org.gradle.tooling.events.task.TaskSuccessResult

/**
 * The host's end of a build, which ProjectBuilder doesn't run: a task-finish event for each of
 * [tasks] (name to failure text, null for a success) handed to the listeners subscribed through
 * Gradle's build events registry, then every shared build service Gradle created stopped (closed),
 * as Gradle does when the build ends. Returns what the services threw on close.
 */
fun finishBuild(project: Project, tasks: Map<String, String?>): List<Throwable> {
    // The provider is created through the object factory so that Gradle injects its registry. The
    // cast to the internal registry exposes its subscriptions.
    val registry = project.objects.newInstance(BuildEventsListenerRegistryProvider::class.java)
        .buildEventsListenerRegistry as BuildEventListenerRegistryInternal
    // Subscriptions are providers: get() yields the subscribed object, and only completion
    // listeners are kept.
    val listeners = registry.subscriptions.map { it.get() }.filterIsInstance<OperationCompletionListener>()
    // Events go out in the map's iteration order, and each reaches every listener before the next
    // task's event is sent.
    tasks.forEach { (name, failure) ->
        val event = taskFinished(name, failure)
        listeners.forEach { it.onFinish(event) }
    }
    // A service that throws on stop has its throwable kept, and the remaining services are still
    // stopped. Clean stops drop out through mapNotNull.
    return project.gradle.sharedServices.registrations.mapNotNull { registration ->
        runCatching { (registration.service as BuildServiceProvider<*, *>).maybeStop() }.exceptionOrNull()
    }
}

private fun taskFinished(name: String, failure: String?): FinishEvent {
    val now = System.currentTimeMillis()
    // A null failure yields a success result, which also reports that the task was not up to date,
    // not from cache and not incremental.
    val result: OperationResult = if (failure == null) {
        object : TaskSuccessResult, TaskExecutionResult {
            /**
             * The task is given a fixed duration of five milliseconds ending now.
             */
            override fun getStartTime() = now - 5
            override fun getEndTime() = now
            override fun isUpToDate() = false
            override fun isFromCache() = false
            override fun isIncremental() = false
            override fun getExecutionReasons() = listOf("Task has not declared any outputs.")
        }
    } else {
        object : TaskFailureResult {
            override fun getStartTime() = now - 5
            override fun getEndTime() = now
            override fun isIncremental() = false
            override fun getExecutionReasons() = listOf("Task has not declared any outputs.")
            /**
             * The failure text serves as both message and description, with no causes.
             */
            override fun getFailures() = listOf(object : Failure {
                override fun getMessage() = failure
                override fun getDescription() = failure
                override fun getCauses() = emptyList<Failure>()
            })
        }
    }
    val descriptor = object : OperationDescriptor {
        override fun getName() = name
        override fun getDisplayName() = "Task :$name"
        // With no parent, the task is reported as a top-level operation.
        override fun getParent(): OperationDescriptor? = null
    }
    return object : FinishEvent {
        override fun getEventTime() = now
        /**
         * For example, name "assemble" with a failure gives "Task :assemble FAILED".
         */
        override fun getDisplayName() = "Task :$name ${if (failure == null) "SUCCESS" else "FAILED"}"
        override fun getDescriptor() = descriptor
        override fun getResult() = result
    }
}
