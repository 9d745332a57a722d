/*
 * Exposes the configuration-phase flag as a Gradle shared build service and forwards both the
 * query and the update to a delegate created when the service is constructed. It also implements
 * the operation-completion listener so it can be subscribed to build events. Finish events are
 * ignored, so the flag changes only through onConfigurationPhaseRan.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter.configphase

import com.google.common.annotations.VisibleForTesting
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener

abstract class GradlePhaseInfoBuildService :
    BuildService<BuildServiceParameters.None>,
    OperationCompletionListener,
    GradlePhaseInfo {
    private val delegate = initializeDelegate()

    override fun didConfigurationPhaseRan() = delegate.didConfigurationPhaseRan()

    @VisibleForTesting
    protected open fun initializeDelegate(): GradlePhaseInfo = DefaultGradlePhaseInfo()

    override fun onConfigurationPhaseRan() {
        delegate.onConfigurationPhaseRan()
    }

    override fun onFinish(event: FinishEvent?) {
        // no-op
    }
}
