/*
 * Implements every shown BuildReporter callback with an empty body, so using it makes reporting do
 * nothing.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.api.Task

public class NoopBuildReporter : BuildReporter {

    override fun configureTask(task: Task) {
    }

    override fun reportStaticData(staticData: BuildStaticData) {
    }

    override fun reportDynamicData(metadataRequestId: String) {
    }

    override fun onException(exception: Exception) {
    }
}
