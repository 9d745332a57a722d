@file:JvmName("KnownIssuesBuildServiceKt")

package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildEventsListenerRegistryProvider
import io.embrace.android.gradle.swazzler.plugin.knownissues.KnownIssuesBuildService.KnownIssueType
import org.gradle.api.Project
import org.gradle.build.event.BuildEventsListenerRegistry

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
