/*
 * Rejects a variant configuration that lacks the values later steps need, checking that the app id
 * is present, then its characters, then the API token, so the first failure found is the one
 * reported.
 */
package io.embrace.android.gradle.swazzler.config.variant

import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.PluginErrorMessages
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException

/**
 * Checks the values a variant's configuration must hold.
 */
object VariantConfigurationValidator {

    /**
     * Where a configuration was read from.
     */
    enum class VariantConfigurationSourceType {
        CONFIG_FILE
    }

    /**
     * Returns the configuration if it has an app id and an API token; throws SwazzlerException with
     * the plugin's message otherwise. The app id goes into a resource value and an HTTP header, so
     * it may hold letters and digits only.
     */
    fun validate(
        config: VariantConfiguration,
        variantConfigurationSourceType: VariantConfigurationSourceType
    ): VariantConfiguration {
        val appId = config.appId
        // Null, empty and all-whitespace ids all fail here, before the character check runs.
        if (appId.isNullOrBlank()) {
            throw SwazzlerException(PluginErrorMessages.getNotSetAppIdError())
        }
        // isLetterOrDigit uses Unicode categories, so "ab12" passes, "ab-12" fails, and non-Latin
        // letters and digits pass as well.
        if (!appId.all { it.isLetterOrDigit() }) {
            throw SwazzlerException(PluginErrorMessages.getInvalidAppIdError(appId))
        }
        // Checked after the app id, so a config missing both reports only the app id error.
        if (config.apiToken.isNullOrBlank()) {
            throw SwazzlerException(PluginErrorMessages.getNotSetApiTokenError())
        }
        // Returns the same instance unchanged, so the call can wrap the expression that builds the
        // config.
        return config
    }
}
