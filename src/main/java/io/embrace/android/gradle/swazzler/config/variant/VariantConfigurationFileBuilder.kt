/*
 * Turns an agp variant into a Gradle Provider of its configuration, handing the variant's
 * compacted data and the project directory to the file build strategy.
 */
package io.embrace.android.gradle.swazzler.config.variant

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.Project
import org.gradle.api.provider.Provider

/**
 * Builds a variant's configuration from its embrace-config.json
 * ([VariantConfigurationFileBuildStrategy]); the file is read once, when the provider is first
 * queried.
 */
class VariantConfigurationFileBuilder(private val project: Project) : VariantConfigurationBuilder() {

    override fun buildProvider(variant: ApplicationVariant): Provider<VariantConfiguration> {
        // Captured by the provider lambda, so every get() on the returned provider reuses the one
        // result the strategy built.
        val configuration by lazy {
            VariantConfigurationFileBuildStrategy.build(
                AndroidCompactedVariantData.from(variant),
                project.layout.projectDirectory
            )
        }
        // Nothing is read here; the strategy runs inside the lambda on the first query.
        return project.provider { configuration }
    }
}
