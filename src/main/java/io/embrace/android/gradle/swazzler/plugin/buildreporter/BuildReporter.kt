package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.api.Task

/**
 * Interface needed for types that collect build data and can report them to the fully configured [BuildDataSender]
 * instance.
 */
interface BuildReporter {

    /**
     * Callback to perform any needed additional configuration on a [Task] if necessary.
     */
    fun configureTask(task: Task) {
        // do nothing
    }

    /**
     * Report the given [staticData] upstream.
     */
    fun reportStaticData(staticData: BuildStaticData)

    /**
     * Report dynamic data collected under the given [metadataRequestId].
     */
    fun reportDynamicData(metadataRequestId: String)

    /**
     * Report any errors that occur while collecting build information.
     */
    fun onException(exception: Exception)
}
