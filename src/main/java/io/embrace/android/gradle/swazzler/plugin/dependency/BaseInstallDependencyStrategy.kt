/*
 * Gradle component metadata rule that adds an embrace dependency to a library module. It checks
 * the module's version with the subclass's isDependencySupported test. If the version passes, it
 * adds the subclass's embrace dependency to every variant of that module. @CacheableRule lets
 * Gradle cache the rule's outcome.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import io.embrace.android.gradle.swazzler.Logger
import org.gradle.api.artifacts.CacheableRule
import org.gradle.api.artifacts.ComponentMetadataContext
import org.gradle.api.artifacts.ComponentMetadataRule

@CacheableRule
internal abstract class BaseInstallDependencyStrategy : ComponentMetadataRule {

    private val logger: Logger<BaseInstallDependencyStrategy> =
        Logger.newLogger(BaseInstallDependencyStrategy::class.java)

    /**
     * Gradle calls this for each component the rule is attached to, passing the module id whose
     * version is checked.
     */
    override fun execute(metadataContext: ComponentMetadataContext) {
        val details = metadataContext.details

        if (!isDependencySupported(details.id.version)) {
            logger.warn(
                "Will not add embrace dependency ${getEmbraceDependencyMetadata().gradleShortNomenclature()}" +
                    " because we do not support ${details.id.group}:${details.id.name}:${details.id.version}"
            )
            // Returning here leaves every variant's dependencies unchanged for unsupported
            // versions.
            return
        }

        // Adds the matching embrace dependency to every variant of the supported module
        metadataContext.details.allVariants { variant ->
            variant.withDependencies { dependencies ->
                val embraceDependency = getEmbraceDependencyMetadata().gradleShortNomenclature()
                dependencies.add(embraceDependency)
                // This runs once per variant, so one module can log this message several times.
                logger.info("$embraceDependency successfully installed")
            }
        }
    }

    /**
     * A false result skips installation and logs a warning instead.
     */
    abstract fun isDependencySupported(version: String): Boolean

    protected abstract fun getEmbraceDependencyMetadata(): EmbraceDependencyMetadata
}
