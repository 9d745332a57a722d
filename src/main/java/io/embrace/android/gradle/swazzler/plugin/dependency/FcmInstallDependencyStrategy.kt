/*
 * Adds the embrace FCM dependency to the FCM module. The companion Registrar attaches this rule to
 * that module through withModule. It also passes the embrace version as a rule parameter, which
 * Gradle injects into the constructor. isDependencySupported always returns true, so every FCM
 * version gets the dependency.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import javax.inject.Inject
import org.gradle.api.artifacts.dsl.ComponentMetadataHandler

/**
 * Install strategy for the Fcm embrace dependency.
 *
 * @param embraceDependencyVersion The version of the dependency that the embrace gradle plugin
 * should install.
 */
internal class FcmInstallDependencyStrategy @Inject constructor(
    embraceDependencyVersion: String
) : BaseInstallDependencyStrategy() {

    /**
     * Built once per rule instance from the injected version and returned unchanged on every call.
     */
    private val metadata = EmbraceDependencyMetadata.Fcm(embraceDependencyVersion)

    override fun isDependencySupported(version: String): Boolean {
        return true
    }

    override fun getEmbraceDependencyMetadata(): EmbraceDependencyMetadata.Fcm {
        return metadata
    }

    internal companion object Registrar : InstallDependencyStrategyRegistrar {
        override fun register(component: ComponentMetadataHandler, dependencyVersion: String) {
            component.withModule(
                "$FCM_GROUP_ID:$FCM_ARTIFACT_ID",
                FcmInstallDependencyStrategy::class.java
            ) {
                // The params must match the @Inject constructor's single String argument.
                it.params(dependencyVersion)
            }
        }
    }
}
