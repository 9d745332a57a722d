package io.embrace.android.gradle.swazzler.plugin.dependency

import java.util.regex.Pattern
import javax.inject.Inject
import org.gradle.api.artifacts.dsl.ComponentMetadataHandler

/**
 * Install strategy for the okhttp3 embrace dependency.
 *
 * @param embraceDependencyVersion The version of the dependency that the embrace gradle plugin
 * should install.
 */
internal class OkHttpInstallDependencyStrategy @Inject constructor(
    embraceDependencyVersion: String
) : BaseInstallDependencyStrategy() {

    private val metadata = EmbraceDependencyMetadata.OkHttp(embraceDependencyVersion)

    /**
     * Returns false for versions like 2.7.5 or 3.2.0 and true for 3.3.0 or 4.9.1, so older okhttp
     * versions get no embrace dependency.
     */
    override fun isDependencySupported(version: String): Boolean {
        return !unsupportedVersionPattern.matcher(version).matches()
    }

    override fun getEmbraceDependencyMetadata(): EmbraceDependencyMetadata.OkHttp {
        return metadata
    }

    internal companion object Registrar : InstallDependencyStrategyRegistrar {
        override fun register(component: ComponentMetadataHandler, dependencyVersion: String) {
            component.withModule(
                "$OKHTTP3_GROUP_ID:$OKHTTP3_ARTIFACT_ID",
                OkHttpInstallDependencyStrategy::class.java
            ) {
                // The core version is passed through as the constructor's only argument, so the
                // okhttp integration stays aligned with the core.
                it.params(dependencyVersion)
            }
        }
    }
}

// Matches okhttp3 versions older than 3.3, which are not supported
internal val unsupportedVersionPattern: Pattern = "^(([0-2](\\..*)?)|(3\\.[0-2](\\..*)?))$".toPattern()
