package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import org.gradle.api.Action

/**
 * Class to configure some project-wide properties of [EmbraceExtensionInternal] from [SwazzlerExtension]
 * that don't use smart defaults
 *
 * @param swazzlerExtension [SwazzlerExtension] extension with plugin configuration
 */
internal class ProjectNotSmartConfigurationToEmbraceExtensionInternal(
    private val swazzlerExtension: SwazzlerExtension
) : Action<EmbraceExtensionInternal> {

    /**
     * Passes the user's provider through unchanged, so the value is read lazily and no smart
     * default is applied, unlike disableDependencyInjection.
     */
    override fun execute(extension: EmbraceExtensionInternal) {
        extension.disableComposeDependencyInjection.set(
            swazzlerExtension.disableComposeDependencyInjection
        )
    }
}
