/*
 * Hands each reporter-aware task the service provider and declares that the task uses it.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.api.Action
import org.gradle.api.provider.Provider
import org.gradle.api.services.BuildService

internal class BuildReporterTaskConfigurer(
    private val buildReporter: ProvidedBuildReporter
) : Action<BuildReporterAwareTask> {
    override fun execute(t: BuildReporterAwareTask) {
        // With no delegate the task is left untouched, so its buildReporter property stays unset.
        if (buildReporter.delegate == null) {
            return
        }

        t.buildReporter.set(buildReporter.delegate)
        @Suppress("UNCHECKED_CAST")
        t.usesService(buildReporter.delegate as Provider<out BuildService<*>>)
    }
}
