/*
 * Wires reporting in a fixed order through invoke. Static build data is collected first and the
 * shared service is registered with it. The service is then wrapped in a ProvidedBuildReporter,
 * attached to reporter-aware tasks and exposed through a project extension. registerIfAbsent keys
 * the service by class name, so within one build only the first registration's configurer is
 * applied, and later calls get that same registration back.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProvider
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.buildreporter.configphase.GradlePhaseInfo
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider

/**
 * Registers the build info reporter service, subscribes it to task completion events and
 * hands it to every [BuildReporterAwareTask].
 */
class SetupExecutionPhaseBuildReporter {
    private fun registerBuildInfoService(
        dependencyInjectionProvider: Provider<out DependencyInjectionProvider>,
        project: Project,
        staticData: Provider<BuildStaticData>,
        gradlePhaseInfo: Provider<out GradlePhaseInfo>
    ): Provider<BuildInfoReporterService> {
        val registration = project.gradle.sharedServices.registerIfAbsent(
            BuildInfoReporterService::class.java.name,
            BuildInfoReporterService::class.java,
            BuildInfoServiceConfigurer(project, staticData, dependencyInjectionProvider, gradlePhaseInfo)
        )

        // The registry holder is created through the object factory; when its registry is null,
        // the service is still returned but receives no task completion events.
        val listenerRegistry = project.objects.newInstance(BuildEventsListenerRegistryProvider::class.java)
        listenerRegistry.buildEventsListenerRegistry?.onTaskCompletion(registration)

        return registration
    }

    private fun createProvidedBuildReporter(
        dependencyInjectionProvider: Provider<out DependencyInjectionProvider>,
        project: Project,
        systemWrapper: SystemWrapper,
        variantConfigurations: ListProperty<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>,
        gradlePhaseInfo: Provider<out GradlePhaseInfo>
    ): ProvidedBuildReporter {
        val providers = project.providers

        // collect yields a provider, which is passed on to the service parameters without being
        // resolved here.
        val staticData = BuildStaticDataCollector.collect(
            project = project,
            providerFactory = providers,
            systemWrapper = systemWrapper,
            variantConfigurations = variantConfigurations,
            buildIdProvider = buildIdProvider
        )

        return ProvidedBuildReporter(
            registerBuildInfoService(dependencyInjectionProvider, project, staticData, gradlePhaseInfo)
        )
    }

    private fun registerBuildReporterExtension(
        project: Project,
        buildReporter: ProvidedBuildReporter
    ) {
        // extensions.create fails if a "build-reporter" extension already exists on the project,
        // so this setup can run only once per project.
        val extension = project.extensions.create("build-reporter", BuildReporterExtension::class.java, project.objects)
        extension.buildReporter.set(buildReporter)
    }

    operator fun invoke(
        project: Project,
        systemWrapper: SystemWrapper,
        dependencyInjectionProvider: Provider<out DependencyInjectionProvider>,
        variantConfigurations: ListProperty<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>,
        gradlePhaseInfo: Provider<out GradlePhaseInfo>
    ): ProvidedBuildReporter {
        val buildReporter = createProvidedBuildReporter(
            dependencyInjectionProvider,
            project,
            systemWrapper,
            variantConfigurations,
            buildIdProvider,
            gradlePhaseInfo
        )

        attachToTasks(project, buildReporter)

        registerBuildReporterExtension(
            project = project,
            buildReporter = buildReporter
        )

        return buildReporter
    }

    private fun attachToTasks(project: Project, buildReporter: ProvidedBuildReporter) {
        // configureEach is lazy: the configurer runs on each task of this type as it is realized,
        // including tasks registered after this call.
        project.tasks.withType(BuildReporterAwareTask::class.java).configureEach(BuildReporterTaskConfigurer(buildReporter))
    }
}
