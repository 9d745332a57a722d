package io.embrace.android.gradle.swazzler.config.variant

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import org.gradle.api.provider.Provider

/**
 * A template to build variant configuration for the eventual run of swazzler.
 */
abstract class VariantConfigurationBuilder {

    private val logger = Logger.newLogger(VariantConfigurationBuilder::class.java)

    /**
     * Builds the variant configuration for the given variant, failing if none could be built
     */
    fun buildVariantConfiguration(
        variant: ApplicationVariant,
    ): Provider<VariantConfiguration> {
        // Template method: subclasses supply buildProvider, and this wrapper enforces that the
        // result is present.
        logger.debug("About to build VariantConfiguration")
        val variantConfigurationProvider: Provider<VariantConfiguration> = buildProvider(variant)

        // Querying isPresent resolves the provider eagerly, so a missing configuration fails here
        // instead of later, when swazzling runs.
        if (!variantConfigurationProvider.isPresent) {
            val message = "Unable to build VariantConfiguration for variant=${variant.name}"
            logger.error(message)
            throw SwazzlerException(message)
        }

        logger.debug("VariantConfiguration successfully built for variant=${variant.name}")
        return variantConfigurationProvider
    }

    protected abstract fun buildProvider(
        variant: ApplicationVariant
    ): Provider<VariantConfiguration>
}
