package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.SmartDefaultsProvider
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import org.gradle.api.Action
import org.gradle.api.Project

/**
 * Class to configure project-wide properties of [EmbraceExtensionInternal] that use smart defaults.
 * For example, enable or disable the dependency injection based on project configuration
 *
 * @param project [Project] for provider creation
 * @param swazzlerExtension [SwazzlerExtension] extension with plugin configuration
 */
internal class ProjectSmartConfigurationToEmbraceExtensionInternal(
    private val project: Project,
    private val swazzlerExtension: SwazzlerExtension
) : Action<EmbraceExtensionInternal> {

    private val logger = Logger.newLogger(ProjectSmartConfigurationToEmbraceExtensionInternal::class.java)

    /**
     * Evaluated lazily inside project.provider, so the user value and the smart default are both
     * read only when the property is queried.
     */
    override fun execute(extension: EmbraceExtensionInternal) {
        extension.disableDependencyInjection.set(
            project.provider {
                // A user value of true wins outright; false or an unset default falls through to
                // the smart default, so the user cannot force false over a smart default of true.
                swazzlerExtension.disableDependencyInjection.get()
                    .takeIf { it }?.let {
                        logger.debug("disableDependencyInjection value is true ")
                        true
                    } ?: SmartDefaultsProvider.getDisabledDependencyInjectionSmartDefault(project).apply {
                    if (this) {
                        logger.debug("Smart default changed disableDependencyInjection to true")
                    } else {
                        logger.debug("disableDependencyInjection value is false")
                    }
                }
            }
        )
    }
}
