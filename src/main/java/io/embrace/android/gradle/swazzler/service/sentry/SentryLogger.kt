/*
 * Defines the reporting operations the plugin uses. The one default method, activateVariant, ties
 * a variant's data to the global Sentry scope by setting per-variant tags and making the app id
 * the current user.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticData
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.protocol.User

interface SentryLogger {
    fun addBreadcrumb(message: String)

    fun addStaticDataTags(buildStaticData: BuildStaticData)

    fun sendEvent(
        level: SentryLevel,
        message: String,
        appId: String,
        swazzlerVersion: String,
        variant: String
    )

    fun sendException(throwable: Throwable)

    /**
     * Does nothing for null. Otherwise the user is set on the global Sentry scope, so the most
     * recently activated variant's app id applies to all later events.
     */
    fun activateVariant(sentryVariantData: SentryVariantData?) {
        if (sentryVariantData != null) {
            setAppSentryTags(sentryVariantData.apiToken, sentryVariantData.appId, sentryVariantData.variantName)

            val user = User()
            user.id = sentryVariantData.appId
            Sentry.setUser(user)
        }
    }

    fun setAppSentryTags(apiToken: String, appId: String, variant: String)

    fun close()
}
