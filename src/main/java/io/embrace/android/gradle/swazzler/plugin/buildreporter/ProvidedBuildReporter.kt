/*
 * Forwards report calls to the BuildReporter held in a Gradle Provider, resolving the provider
 * again on each call. onException first passes the provider through
 * GradleCompatibilityHelper.forUseAtConfigurationTime, then forwards the exception.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.provider.Provider

public class ProvidedBuildReporter(val delegate: Provider<out BuildReporter>) : BuildReporter {
    override fun reportStaticData(staticData: BuildStaticData) {
        delegate.get().reportStaticData(staticData)
    }

    override fun reportDynamicData(metadataRequestId: String) {
        delegate.get().reportDynamicData(metadataRequestId)
    }

    override fun onException(exception: Exception) {
        GradleCompatibilityHelper.forUseAtConfigurationTime(delegate).get().onException(exception)
    }
}
