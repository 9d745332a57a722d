/*
 * Makes sure a variant entry named by variantName exists in the extension's variants container
 * before a subclass fills it in. execute checks for the entry by name and, when the lookup throws,
 * creates the entry and initializes it with the object factory. It then calls setupVariant, so
 * subclasses can rely on the entry being present.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import org.gradle.api.Action
import org.gradle.api.UnknownDomainObjectException
import org.gradle.api.model.ObjectFactory

/**
 * Base class to configure variant-specific data of [EmbraceExtensionInternal], creating the variant extension if needed
 *
 * @param variantName name of the variant
 */
internal abstract class BaseVariantToEmbraceExtensionInternal(
    private val variantName: String,
    private val objectFactory: ObjectFactory
) : Action<EmbraceExtensionInternal> {

    private val logger = Logger.newLogger(BaseVariantToEmbraceExtensionInternal::class.java)

    final override fun execute(extension: EmbraceExtensionInternal) {
        // named throws UnknownDomainObjectException when no entry has this name; its result is
        // discarded, so the call serves only as an existence check.
        try {
            extension.variants.named(variantName)
        } catch (exception: UnknownDomainObjectException) {
            logger.debug("Variant extension for variant=$variantName does not exist. Creating it")
            // A newly created entry is initialized here once; an entry that already exists is left
            // as it is.
            extension.variants.create(variantName).initialize(objectFactory)
            logger.debug("Variant extension for variant=$variantName initialized")
        }

        logger.debug("Setting up extension.")
        setupVariant(extension)
    }

    /**
     * Called only after the variant entry exists, so implementations may look it up with named
     * without catching the missing-entry exception.
     */
    abstract fun setupVariant(extension: EmbraceExtensionInternal)
}
