package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.api.Action

internal class BuildReporterTaskConfigurer(
    private val buildReporter: ProvidedBuildReporter
) : Action<BuildReporterAwareTask> {
    override fun execute(t: BuildReporterAwareTask) {
        // With no reporter, tasks are left untouched rather than given an unset service.
        if (buildReporter.buildInfoReporter == null) {
            return
        }

        t.buildInfoReporter.set(buildReporter.buildInfoReporter)
        // usesService declares the dependency so Gradle keeps the service alive while the task
        // runs.
        t.usesService(buildReporter.buildInfoReporter)
    }
}
