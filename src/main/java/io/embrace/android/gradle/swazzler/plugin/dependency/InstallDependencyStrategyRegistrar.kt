/*
 * The common shape of the per-integration install strategies that installDependencies runs.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import org.gradle.api.artifacts.dsl.ComponentMetadataHandler

/**
 * Registers the component metadata rule that adds one embrace integration at [dependencyVersion].
 */
interface InstallDependencyStrategyRegistrar {
    /**
     * Receives the core version that installDependencies chose, whether declared or default.
     */
    fun register(component: ComponentMetadataHandler, dependencyVersion: String)
}
