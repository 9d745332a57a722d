package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

/**
 * Configure [EmbraceExtensionInternal] with variant specific build id
 *
 * @param variantName name of the variant
 * @param buildIdProvider [BuildIdProvider] for build id configuration
 * @param objectFactory [ObjectFactory] for extension init
 * @param providerFactory [ProviderFactory] for provider creation
 */
internal class BuildIdToEmbraceExtensionInternal(
    variantName: String,
    private val buildIdProvider: Provider<BuildIdProvider>,
    objectFactory: ObjectFactory,
    private val providerFactory: ProviderFactory
) : BaseVariantToEmbraceExtensionInternal(variantName, objectFactory) {

    /**
     * Kept here because the base class field is private; it holds the same name the base class
     * used to create the entry.
     */
    private val variantName = variantName

    override fun setupVariant(extension: EmbraceExtensionInternal) {
        // The lookup fails fast if the entry is missing, which the base class rules out. The id is
        // read lazily from the shared service, which keeps one id per variant name for the build.
        extension.variants.named(variantName).configure {
            it.buildId.set(buildIdProvider.map { provider -> provider.getBuildIdFor(variantName) })
        }
    }
}
