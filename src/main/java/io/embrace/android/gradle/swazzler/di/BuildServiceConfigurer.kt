/*
 * Copies the given parameter array into the build service's parameter list, so the registered
 * service receives those parameters when Gradle creates it.
 */
package io.embrace.android.gradle.swazzler.di

import org.gradle.api.Action
import org.gradle.api.services.BuildServiceSpec

internal class BuildServiceConfigurer(private val dependencyInjectionParams: Array<DependencyInjectionParams>) :
    Action<BuildServiceSpec<DependencyInjectionProviderBuildService.Params>> {
    override fun execute(buildServiceSpec: BuildServiceSpec<DependencyInjectionProviderBuildService.Params>) {
        buildServiceSpec.parameters.dependencyInjectionParams.set(dependencyInjectionParams.toList())
    }
}
