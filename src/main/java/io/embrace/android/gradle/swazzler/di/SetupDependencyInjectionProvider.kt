/*
 * Registers one shared dependency injection build service and wires it into every task that
 * implements DependencyInjectionAware. invoke converts the Config through
 * buildDependencyInjectionParams, registers the service, then configures matching tasks. It
 * returns the service provider for direct use.
 */
package io.embrace.android.gradle.swazzler.di

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.Config
import org.gradle.api.Project
import org.gradle.api.provider.Provider

class SetupDependencyInjectionProvider (
    private val logger: Logger<SetupDependencyInjectionProvider> = Logger.newLogger(SetupDependencyInjectionProvider::class.java)
) {

    operator fun invoke(project:Project, config : Config) : Provider<out DependencyInjectionProvider>{
        logger.debug("Creating dependency injection provider that will be used for all tasks")
        val buildService = registerBuildService(project, *buildDependencyInjectionParams(config))
        configureTasks(project, buildService)
        return buildService
    }

    private fun configureTasks(
        project: Project,
        buildService: Provider<out DependencyInjectionProvider>
    ) {
        // configureEach also covers tasks registered later, and it runs only when each task is
        // realized.
        project.tasks.withType(DependencyInjectionAware::class.java).configureEach {
            configureDependencyInjectionProviderTask(it, buildService)
        }
    }

    private fun configureDependencyInjectionProviderTask(
        task:DependencyInjectionAware,
        dependencyInjectionProvider: Provider<out DependencyInjectionProvider>
    ) {
        logger.debug("Configuring dependency injection provider for task=${task.name}")
        // After this, the task's property is fixed to the service: its value is finalized on first
        // read, and any later set call fails.
        task.dependencyInjectionProvider.apply {
            set(dependencyInjectionProvider)
            finalizeValueOnRead()
            disallowChanges()
        }
    }

    private fun registerBuildService(
        project: Project,
        vararg dependencyInjectionParams: DependencyInjectionParams
    ): Provider<DependencyInjectionProviderBuildService> {
        // Keyed by class name, so a second call in the same build returns the existing service,
        // and its configure action with the new parameters does not run.
        return project.gradle.sharedServices.registerIfAbsent(
            DependencyInjectionProviderBuildService::class.java.name,
            DependencyInjectionProviderBuildService::class.java,
            BuildServiceConfigurer(arrayOf(*dependencyInjectionParams))
        )
    }

}
