package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.file.Directory
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Provider

/**
 * Class to configure [EmbraceExtensionInternal] with the variant data and build directory
 *
 * @param variantName name of the variant
 * @param variantData [AndroidCompactedVariantData] of the variant
 * @param buildDir build directory provider
 * @param objectFactory [ObjectFactory] for extension initialization
 */
internal class VariantDataToEmbraceExtensionInternal(
    variantName: String,
    private val variantData: AndroidCompactedVariantData,
    private val buildDir: Provider<Directory>,
    objectFactory: ObjectFactory
) : BaseVariantToEmbraceExtensionInternal(variantName, objectFactory) {

    /**
     * Kept here because the base class field is private; buildDir is not read in setupVariant.
     */
    private val variantName = variantName

    override fun setupVariant(extension: EmbraceExtensionInternal) {
        // The lookup fails fast if the entry is missing, which the base class rules out. A variant
        // without flavors leaves flavorName unset.
        extension.variants.named(variantName).configure {
            it.flavorName.set(variantData.flavorName?.takeIf { name -> name.isNotEmpty() })
            it.buildTypeName.set(variantData.buildTypeName)
        }
    }
}
