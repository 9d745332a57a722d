/*
 * Serves as the configuration action given when the service is registered, copying project flags
 * and lazy providers into its parameters. The two flags are read from the project when this runs.
 * The injection provider, the phase flag and the static data are wired as providers, so their
 * values are resolved only when the parameters are queried.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.di.DependencyInjectionProvider
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProviderBuildService
import io.embrace.android.gradle.swazzler.plugin.buildreporter.configphase.GradlePhaseInfo
import io.embrace.android.gradle.swazzler.plugin.isCollectBuildDataDisabled
import io.embrace.android.gradle.swazzler.plugin.isTestCheckpointsEnabled
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.provider.Provider
import org.gradle.api.services.BuildServiceSpec

/**
 * Fills in the parameters of the build info reporter service.
 */
internal class BuildInfoServiceConfigurer(
    private val project: Project,
    private val staticData: Provider<BuildStaticData>,
    private val dependencyInjectionProvider: Provider<out DependencyInjectionProvider>,
    private val gradlePhaseInfo: Provider<out GradlePhaseInfo>
) : Action<BuildServiceSpec<BuildInfoReporterService.Params>> {
    override fun execute(spec: BuildServiceSpec<BuildInfoReporterService.Params>) {
        spec.parameters.getIsCollectBuildDataDisabled().set(project.isCollectBuildDataDisabled)
        spec.parameters.getIsTesting().set(project.isTestCheckpointsEnabled)
        // The parameter is typed on the concrete DependencyInjectionProviderBuildService, so the
        // wider provider is cast unchecked; a provider of another type is not caught here.
        @Suppress("UNCHECKED_CAST")
        spec.parameters.dependencyInjectionProvider.set(dependencyInjectionProvider as Provider<DependencyInjectionProviderBuildService>)
        // map keeps this lazy: didConfigurationPhaseRan is only called when the parameter's value
        // is queried.
        spec.parameters.getDidGradleConfigurationPhaseRan().set(gradlePhaseInfo.map { it.didConfigurationPhaseRan() })
        spec.parameters.buildStaticData.set(staticData)
    }
}
