/*
 * Wires a Sentry logger into a project. It collects build static data as a provider and registers
 * a SentryLoggerBuildService with that provider as its parameter. It then wraps the service
 * provider in a ProvidedSentryLogger. The invoke operator drives these steps, then pushes the
 * logger into every SentryAwareTask and stores it in a project extension.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticData
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticDataCollector
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider

private const val SENTRY_LOGGER_EXTENSION_NAME = "sentry-logger"

/**
 * Configures [SentryLogger] to be used by Swazzler.
 */
internal class SetupExecutionPhaseSentryLogger {
    private fun registerBuildService(
        project: Project,
        staticData: Provider<BuildStaticData>
    ): Provider<SentryLoggerBuildService> {
        // Registration is keyed by class name, so a second project reuses the first registration.
        // Gradle then skips this action and ignores that project's staticData.
        return project.gradle.sharedServices.registerIfAbsent(
            /* name = */
            SentryLoggerBuildService::class.java.name,
            /* implementationType = */
            SentryLoggerBuildService::class.java,
            /* action = */
            @Suppress("Deprecation")
            {
                // Setting the provider rather than its value keeps static data collection lazy
                // until the service reads it.
                it.parameters.buildStaticData.set(staticData)
            }
        )
    }

    private fun createSentryLogger(
        project: Project,
        systemWrapper: SystemWrapper,
        variantConfigurations: ListProperty<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>
    ): ProvidedSentryLogger {
        val staticData = BuildStaticDataCollector.collect(
            project,
            project.providers,
            systemWrapper,
            variantConfigurations,
            buildIdProvider
        )
        val buildService = registerBuildService(project, staticData)
        return ProvidedSentryLogger(buildService)
    }

    private fun addSentryExtension(project: Project, sentryLogger: ProvidedSentryLogger) {
        // extensions.create throws if the name is already taken, so invoke can run only once per
        // project.
        project.extensions
            .create(
                SENTRY_LOGGER_EXTENSION_NAME,
                SentryLoggerExtension::class.java,
                project.objects
            )
            .sentryLogger
            .set(sentryLogger)
    }

    operator fun invoke(
        project: Project,
        systemWrapper: SystemWrapper,
        variantConfigurations: ListProperty<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>
    ): ProvidedSentryLogger {
        val sentryLogger = createSentryLogger(
            project,
            systemWrapper,
            variantConfigurations,
            buildIdProvider
        )
        configureSentryTasks(project, sentryLogger)
        addSentryExtension(project, sentryLogger)
        return sentryLogger
    }

    private fun configureSentryTasks(
        project: Project,
        sentryLogger: ProvidedSentryLogger
    ) {
        // configureEach reaches existing and later SentryAwareTask instances as each is realised.
        // disallowChanges then locks the property so later configuration cannot swap the logger.
        project.tasks.withType(SentryAwareTask::class.java).configureEach {
            it.sentryLogger.set(sentryLogger)
            @Suppress("Deprecation")
            it.sentryLogger.disallowChanges()
        }
    }
}
