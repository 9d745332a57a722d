/*
 * Streams one file through a Zstd encoder into a file of the same name plus .zst in the target
 * folder, and turns any failure into a null result. The Sentry and build-reporter providers are
 * read only on the failure path, and an absent one is skipped.
 */
package io.embrace.android.gradle.swazzler.util.compression

import com.github.luben.zstd.ZstdOutputStream
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import java.io.File
import org.gradle.api.provider.Provider

/**
 * Zstd compression; the output is `<targetFolder>/<file name>.zst`. Failures are reported to
 * Sentry and the build reporter and give null.
 */
class ZstdFileCompressor(
    private val sentryLogger: Provider<SentryLogger>,
    private val buildReporter: Provider<BuildReporter>
) : FileCompressor {
    private val logger = Logger.newLogger(ZstdFileCompressor::class.java)

    /**
     * Every exception along the way, such as a missing source file or an unwritable folder, lands
     * in the catch block, so callers only ever get a File or null.
     */
    override fun compress(file: File, targetFolder: String): File? = try {
        val target = File(targetFolder, file.name + EXTENSION)
        // Creates the target folder first, because opening the output stream in a folder that does
        // not exist yet would fail.
        target.parentFile.mkdirs()
        // Both streams are closed by use, the encoder first, so the compressed output is complete
        // before the target is returned.
        file.inputStream().use { input ->
            ZstdOutputStream(target.outputStream()).use { output -> input.copyTo(output) }
        }
        logger.debug("Compressed ${file.path} into ${target.path}")
        target
    } catch (e: Exception) {
        logger.error("Failed to compress ${file.path}", e)
        // orNull skips a reporter whose provider has no value, so reporting cannot throw from
        // inside the error path.
        sentryLogger.orNull?.sendException(e)
        buildReporter.orNull?.onException(e)
        null
    }

    companion object {
        const val EXTENSION = ".zst"
    }
}
