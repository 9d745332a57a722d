package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import org.gradle.api.Action

/**
 * Class to configure [EmbraceExtensionInternal] with [Config]
 *
 * @param config [Config] with swazzler plugin configuration
 */
internal class ConfigToEmbraceExtensionInternal(private val config: Config) : Action<EmbraceExtensionInternal> {

    /**
     * Copies the host URL from the parsed config once, when the action runs, instead of linking to
     * a provider.
     */
    override fun execute(extension: EmbraceExtensionInternal) {
        extension.symbolStoreHostUrl.set(config.symbolStoreHostUrl)
    }
}
