package io.embrace.android.gradle.swazzler.util.compression

import java.io.File

/**
 * Compresses one file into a folder.
 */
interface FileCompressor {

    /**
     * Writes the compressed copy of [file] into [targetFolder], named after [file] plus the
     * compressor's extension; returns null when it failed.
     */
    fun compress(file: File, targetFolder: String): File?
}
