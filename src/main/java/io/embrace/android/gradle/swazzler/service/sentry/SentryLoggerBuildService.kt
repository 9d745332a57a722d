/*
 * A Gradle shared build service that wraps one DefaultSentryLogger and passes each SentryLogger
 * call straight to it. Gradle creates the instance and supplies Params; the init block tags the
 * wrapped logger with the build static data before any other call can reach it. close() from
 * AutoCloseable lets Gradle release the wrapped logger when it disposes of the service.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticData
import io.sentry.SentryLevel
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * Shared build service that forwards logging calls to a [DefaultSentryLogger].
 */
internal abstract class SentryLoggerBuildService : SentryLogger, BuildService<SentryLoggerBuildService.Params>,
    AutoCloseable {
    interface Params : BuildServiceParameters {
        val buildStaticData: Property<BuildStaticData>
    }

    /**
     * Declared above the init block so it is already initialised when init calls
     * addStaticDataTags; Kotlin runs initialisers in source order.
     */
    private val logger = DefaultSentryLogger()

    init {
        // orNull lets an unset buildStaticData skip tagging instead of throwing.
        parameters.buildStaticData.orNull?.let { buildStaticData ->
            addStaticDataTags(buildStaticData)
        }
    }

    override fun addBreadcrumb(message: String) {
        logger.addBreadcrumb(message)
    }

    override fun addStaticDataTags(staticData: BuildStaticData) {
        logger.addStaticDataTags(staticData)
    }

    override fun sendEvent(
        level: SentryLevel,
        message: String,
        appId: String,
        swazzlerVersion: String,
        variant: String
    ) {
        logger.sendEvent(level, message, appId, swazzlerVersion, variant)
    }

    override fun sendException(throwable: Throwable) {
        logger.sendException(throwable)
    }

    override fun setAppSentryTags(apiToken: String, appId: String, variant: String) {
        logger.setAppSentryTags(apiToken, appId, variant)
    }

    override fun close() {
        logger.close()
    }
}
