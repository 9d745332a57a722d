/*
 * Adds the embrace Jetpack Compose dependency to the Compose module named by the registrar.
 * Registrar.register passes the embrace version through params, and Gradle injects it into the
 * constructor. The base rule asks isDependencySupported, which always returns true. It then reads
 * the metadata built from that version.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import javax.inject.Inject
import org.gradle.api.artifacts.dsl.ComponentMetadataHandler

/**
 * Install strategy for the JetpackCompose embrace dependency.
 *
 * @param embraceDependencyVersion The version of the dependency that the embrace gradle plugin
 * should install.
 */
internal class JetpackComposeDependencyStrategy @Inject constructor(
    embraceDependencyVersion: String
) : BaseInstallDependencyStrategy() {

    private val metadata = EmbraceDependencyMetadata.JetpackCompose(embraceDependencyVersion)

    /**
     * Accepting every version means the base class never logs its unsupported-version warning for
     * Compose.
     */
    override fun isDependencySupported(version: String): Boolean {
        return true
    }

    override fun getEmbraceDependencyMetadata(): EmbraceDependencyMetadata.JetpackCompose {
        return metadata
    }

    internal companion object Registrar : InstallDependencyStrategyRegistrar {
        override fun register(component: ComponentMetadataHandler, embraceDependencyVersion: String) {
            component.withModule(
                "$COMPOSE_GROUP_ID:$COMPOSE_ARTIFACT_ID",
                JetpackComposeDependencyStrategy::class.java
            ) {
                // The embrace dependency version, not the Compose library's version, which the
                // rule reads from the component itself.
                it.params(embraceDependencyVersion)
            }
        }
    }
}
