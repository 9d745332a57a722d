/*
 * Base for the finders that each propose folders for a variant: a subclass supplies only the
 * folder list, and fetchFile turns each entry into a path ending in the config file name and keeps
 * the first one that exists as a regular file.
 */
package io.embrace.android.gradle.swazzler.config.variant

import java.io.File
import org.gradle.api.file.Directory

/**
 * Looks for embrace-config.json in a set of folders of the project.
 */
abstract class VariantConfigurationFileFinder(
    private val projectDirectory: Directory
) {
    /**
     * Folders relative to the project directory, searched in order.
     */
    abstract val fileLocations: Set<String>

    /**
     * The first embrace-config.json found in [fileLocations], or null.
     */
    fun fetchFile(): File? = fileLocations
        .map { projectDirectory.dir(it).file(CONFIG_FILE_NAME).asFile }
        .firstOrNull { it.isFile }

    companion object {
        /**
         * The name looked for in every folder; a directory with this name does not count, because
         * fetchFile tests isFile.
         */
        const val CONFIG_FILE_NAME = "embrace-config.json"
    }
}
