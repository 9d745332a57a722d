package io.embrace.android.gradle.swazzler.config.variant

import com.google.common.annotations.VisibleForTesting
import org.gradle.api.file.Directory

/**
 * The default scenario of the config file being at `app/src/main`. Useful if there are no flavors/types in the variant
 */
class DefaultConfigurationFileFinder(
    projectDirectory: Directory
) : VariantConfigurationFileFinder(projectDirectory) {

    /**
     * Lowest-priority fallback, listed last among the finders in
     * VariantConfigurationFileBuildStrategy.build.
     */
    @VisibleForTesting
    override val fileLocations = setOf("src/main")
}
