/*
 * Implements SentryLogger by passing every call to a logger held in a Gradle provider. The
 * provider is resolved again on each call, so it is only queried when a call is made.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticData
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import io.sentry.SentryLevel
import org.gradle.api.provider.Provider

@Suppress("UnstableApiUsage")
internal class ProvidedSentryLogger(val delegate: Provider<out SentryLogger>) : SentryLogger {
    override fun addBreadcrumb(message: String) {
        delegate.get().addBreadcrumb(message)
    }

    override fun addStaticDataTags(buildStaticData: BuildStaticData) {
        delegate.get().addStaticDataTags(buildStaticData)
    }

    override fun sendEvent(
        level: SentryLevel,
        message: String,
        appId: String,
        swazzlerVersion: String,
        variant: String
    ) {
        delegate.get().sendEvent(level, message, appId, swazzlerVersion, variant)
    }

    override fun sendException(throwable: Throwable) {
        // Unlike the other methods, this wraps the provider in the compatibility helper before
        // resolving it, so an exception can be reported while the build is still being configured.
        GradleCompatibilityHelper.forUseAtConfigurationTime(delegate).get().sendException(throwable)
    }

    override fun setAppSentryTags(apiToken: String, appId: String, variant: String) {
        delegate.get().setAppSentryTags(apiToken, appId, variant)
    }

    override fun close() {
        delegate.get().close()
    }
}
