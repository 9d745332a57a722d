/*
 * Proposes the folder named after the variant's combined flavor name as a place for the config
 * file.
 */
package io.embrace.android.gradle.swazzler.config.variant

import com.google.common.annotations.VisibleForTesting
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.file.Directory

/**
 * Look for embrace-config.json at `app/src/{flavorName}`, the combined name of the variant's
 * flavors. Nothing is searched when the variant has no flavor.
 */
class VariantFlavorConfigurationFileFinder(
    variantInfo: AndroidCompactedVariantData,
    projectDirectory: Directory
) : VariantConfigurationFileFinder(projectDirectory) {

    /**
     * For example, flavor name "freeStaging" gives {"src/freeStaging"}; a null or empty name gives
     * an empty set, so fetchFile returns null without touching the disk.
     */
    @VisibleForTesting
    override val fileLocations =
        variantInfo.flavorName.takeUnless { it.isNullOrEmpty() }?.let { setOf("src/$it") } ?: emptySet()
}
