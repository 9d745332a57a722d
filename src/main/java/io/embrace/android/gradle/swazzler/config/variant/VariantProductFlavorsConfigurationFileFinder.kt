/*
 * Proposes one folder per product flavor of the variant, so a config placed under a single
 * flavor's source folder is found.
 */
package io.embrace.android.gradle.swazzler.config.variant

import com.google.common.annotations.VisibleForTesting
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.file.Directory

/**
 * Look for embrace-config.json at `app/src/{productFlavor}` for each product flavor of the
 * variant, in the order of its flavor dimensions.
 */
class VariantProductFlavorsConfigurationFileFinder(
    variantInfo: AndroidCompactedVariantData,
    projectDirectory: Directory
) : VariantConfigurationFileFinder(projectDirectory) {

    /**
     * LinkedHashSet keeps flavor order for fetchFile's first-match search and drops repeated
     * names; flavors [free, staging] give {"src/free", "src/staging"}, so src/free wins when both
     * hold a file.
     */
    @VisibleForTesting
    override val fileLocations = variantInfo.productFlavors.map { "src/$it" }.toCollection(LinkedHashSet())
}
