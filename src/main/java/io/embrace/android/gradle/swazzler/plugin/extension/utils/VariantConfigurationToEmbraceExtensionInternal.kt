package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.service.sentry.SentryVariantData
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.Transformer
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

/**
 * Class to configure [EmbraceExtensionInternal] with [VariantConfiguration]
 *
 * @param variantName name of the variant
 * @param variantConfigurationProvider [VariantConfiguration] provider for parsed variant config
 * @param objectFactory [ObjectFactory] for extension initialization
 * @param providerFactory [ProviderFactory] for provider creation
 */
internal class VariantConfigurationToEmbraceExtensionInternal(
    variantName: String,
    private val variantConfigurationProvider: Provider<VariantConfiguration>,
    objectFactory: ObjectFactory,
    private val providerFactory: ProviderFactory
) : BaseVariantToEmbraceExtensionInternal(variantName, objectFactory) {

    /**
     * Kept here because the base class field is private; it matches the entry created by the base
     * class.
     */
    private val variantName = variantName

    override fun setupVariant(extension: EmbraceExtensionInternal) {
        // The token is mapped lazily from the variant configuration, so parsing happens only when
        // apiToken is read; it is set on the top-level extension, so the last variant action to
        // run wins there, and each variant's entry gets its own token below.
        extension.apiToken.set(
            GradleCompatibilityHelper.map(
                variantConfigurationProvider,
                providerFactory,
                Transformer<String?, VariantConfiguration> { it.apiToken }
            )
        )

        // The lookup fails fast if the entry is missing, which the base class rules out. The
        // variant's values are mapped lazily from its configuration, like apiToken above.
        extension.variants.named(variantName).configure { variantExtension ->
            variantExtension.appId.set(map(Transformer<String?, VariantConfiguration> { it.appId }))
            variantExtension.apiToken.set(map(Transformer<String?, VariantConfiguration> { it.apiToken }))
            variantExtension.sdkConfig.set(map(Transformer<String?, VariantConfiguration> { it.sdkConfig }))
            variantExtension.sentryVariantData.set(
                map(Transformer<SentryVariantData, VariantConfiguration> {
                    SentryVariantData(variantName, it.appId.orEmpty(), it.apiToken.orEmpty())
                })
            )
        }
    }

    private fun <T> map(transformer: Transformer<T, VariantConfiguration>) =
        GradleCompatibilityHelper.map(variantConfigurationProvider, providerFactory, transformer)
}
