/*
 * getSymbolsDir picks an archive, extracts it into a per-variant folder in the module's build
 * directory and returns that folder. Without an archive it returns the exported folder if present.
 * Every outcome is wrapped in UnitySymbolsDir, whose folder is null when nothing was found or
 * extraction failed.
 */
package io.embrace.android.gradle.swazzler.util

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.unity.UnityConfig
import io.embrace.android.gradle.swazzler.config.unity.UnitySymbolsDir
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import java.io.File
import java.util.zip.ZipFile
import org.gradle.api.file.Directory

/**
 * Finds the native symbols of a Unity build: the symbols archive Unity writes beside the exported
 * project (the one named in the config, else any `*.symbols.zip`), extracted into the build folder,
 * or else the `unityLibrary/symbols` folder of an exported project.
 */
class UnitySymbolFilesManager private constructor(private val sentryLogger: SentryLogger) {
    private val logger = Logger.newLogger(UnitySymbolFilesManager::class.java)

    fun getSymbolsDir(
        rootProjectDir: Directory,
        projectDir: Directory,
        variant: AndroidCompactedVariantData,
        unityConfig: UnityConfig?
    ): UnitySymbolsDir {
        val root = rootProjectDir.asFile
        val archiveName = unityConfig?.symbolsArchiveName
        // A configured name is resolved against the root project directory, and if that file is
        // missing there is no fallback to searching for *.symbols.zip. Without a name, the order
        // of listFiles decides which archive is taken when several exist.
        val archive = if (!archiveName.isNullOrEmpty()) {
            File(root, archiveName).takeIf { it.isFile }
        } else {
            root.listFiles { file -> file.isFile && file.name.endsWith(SYMBOLS_ARCHIVE_SUFFIX) }?.firstOrNull()
        }
        if (archive == null) {
            val exportedSymbols = File(root, "unityLibrary/symbols")
            logger.debug("No Unity symbols archive found, exported symbols present=${exportedSymbols.isDirectory}")
            return UnitySymbolsDir(exportedSymbols.takeIf { it.isDirectory })
        }
        // For variant release this is <module>/build/embrace/unity/release/symbols.
        val target = File(projectDir.asFile, "build/embrace/unity/${variant.name}/symbols")
        return try {
            extract(archive, target)
            logger.info("Unity symbols extracted from ${archive.name} into ${target.path}")
            UnitySymbolsDir(target)
        } catch (e: Exception) {
            logger.error("Failed to extract Unity symbols from ${archive.path}", e)
            sentryLogger.sendException(e)
            UnitySymbolsDir(null)
        }
    }

    private fun extract(archive: File, target: File) {
        // Cleared first so that files left by an earlier extraction do not mix with the new
        // archive's files.
        target.deleteRecursively()
        ZipFile(archive).use { zip ->
            zip.entries().asSequence().filter { !it.isDirectory }.forEach { entry ->
                val out = File(target, entry.name)
                // Directory entries are skipped and zips may omit them, so parent folders are
                // created for each file.
                out.parentFile.mkdirs()
                zip.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
            }
        }
    }

    companion object {
        private const val SYMBOLS_ARCHIVE_SUFFIX = ".symbols.zip"

        @JvmStatic
        fun of(sentryLogger: SentryLogger): UnitySymbolFilesManager = UnitySymbolFilesManager(sentryLogger)
    }
}
