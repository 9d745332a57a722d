/*
 * Proposes the single folder named after the full variant name, for a config that applies to one
 * variant.
 */
package io.embrace.android.gradle.swazzler.config.variant

import com.google.common.annotations.VisibleForTesting
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.file.Directory

/**
 * Look for embrace-config.json at `app/src/{variantName}`
 */
class VariantNameConfigurationFileFinder(
    variantInfo: AndroidCompactedVariantData,
    projectDirectory: Directory
) : VariantConfigurationFileFinder(projectDirectory) {

    /**
     * For example, variant "freeStagingDebug" gives {"src/freeStagingDebug"}; this set always
     * holds exactly one folder.
     */
    @VisibleForTesting
    override val fileLocations = setOf("src/${variantInfo.name}")
}
