/*
 * Only warns; nothing is read from the legacy file or changed in it.
 */
package io.embrace.android.gradle.swazzler.util

import io.embrace.android.gradle.swazzler.Logger
import org.gradle.api.file.Directory

/**
 * Tells the user about configuration the plugin no longer reads.
 */
object DeprecationsVerificator {
    private const val LEGACY_CONFIG_FILE = "swazzler.json"

    private val logger = Logger.newLogger(DeprecationsVerificator::class.java)

    /**
     * A swazzler.json left in the project directory is ignored: the values now come from
     * embrace-config.json, so the user is warned to move them there.
     *
     * @return true if the legacy file is present
     */
    fun verifySwazzlerJsonConfiguration(projectDirectory: Directory): Boolean {
        // Looked up directly in the given directory, not in its subfolders.
        val legacyFile = projectDirectory.file(LEGACY_CONFIG_FILE).asFile
        // exists() is also true for a folder with that name.
        if (legacyFile.exists()) {
            logger.warn(
                "${legacyFile.path} is no longer read. Move its values to embrace-config.json " +
                    "in app/src/main (or a variant folder) and delete it."
            )
            // The warning does not stop the build; the caller gets true and can act on it.
            return true
        }
        return false
    }
}
