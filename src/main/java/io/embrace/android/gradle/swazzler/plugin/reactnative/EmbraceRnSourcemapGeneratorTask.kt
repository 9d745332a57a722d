/*
 * Gradle task that packs a React Native JS bundle and its source map into one JSON object, gzips
 * it into the output file and uploads that file with the build ID. Debuggable variants are skipped
 * before any file is touched. If either optional input is unset, nothing is written or uploaded,
 * and a Sentry warning event is sent instead. Of the upload outcomes, success and HTTP failure are
 * only logged, while an exception is also forwarded to Sentry and to the build reporter. The app
 * ID, token, variant info, loggers and network service come from the GradleUploadTask base class.
 */
package io.embrace.android.gradle.swazzler.plugin.reactnative

import com.google.gson.JsonObject
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.network.HttpCallResult
import io.embrace.android.gradle.swazzler.network.UploadFileParams
import io.embrace.android.gradle.swazzler.plugin.GradleUploadTask
import io.embrace.android.gradle.swazzler.plugin.TaskException
import io.sentry.SentryLevel
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.channels.FileChannel
import java.util.zip.GZIPOutputStream

/**
 * Task that compresses the React Native bundle and sourcemap files and uploads them.
 */
public open class EmbraceRnSourcemapGeneratorTask : GradleUploadTask() {
    private val logger: Logger<EmbraceRnSourcemapGeneratorTask> =
        Logger.newLogger(EmbraceRnSourcemapGeneratorTask::class.java)

    /**
     * Optional input. Leaving it unset makes onRun send the Sentry warning instead of uploading.
     */
    @get:InputFile
    @get:Optional
    public val bundleFileProperty: RegularFileProperty = objects.fileProperty()

    @get:InputFile
    @get:Optional
    public val sourceMapInputFileProperty: RegularFileProperty = objects.fileProperty()

    /**
     * Receives the gzip-compressed JSON payload. This is the file that gets uploaded.
     */
    @get:OutputFile
    public val sourceMapJsonFileProperty: RegularFileProperty = objects.fileProperty()

    /**
     * Declared as an input, so a new build ID makes the task out of date.
     */
    @get:Input
    public val buildId: Property<String> = objects.property(String::class.java)

    /**
     * Writes {"bundle": <bundle text>, "sourcemap": <map text>} gzipped into sourceMapJsonFile and
     * returns that same file.
     */
    private fun zipBundle(bundleFile: File, sourceMapFile: File, sourceMapJsonFile: File): File {
        logger.debug("About to zip RN bundle file")
        val jsonObject = JsonObject()

        logger.debug("RN bundle path=$sourceMapJsonFile")

        // Creates missing parent directories so opening the output stream does not fail.
        sourceMapJsonFile.parentFile.mkdirs()

        try {
            FileOutputStream(sourceMapJsonFile).use { fileOutputStream ->
                logger.debug("Generating bundle zip file with bundleFile: $bundleFile and sourceMapFile: $sourceMapFile")
                jsonObject.addProperty("bundle", bundleFile.readFileAsString())
                jsonObject.addProperty("sourcemap", sourceMapFile.readFileAsString())

                // The initial buffer size is the length of the uncompressed JSON, which is only a
                // capacity hint. The buffer grows if needed.
                val byteArrayOutputStream = ByteArrayOutputStream(jsonObject.toString().length)
                val gzipOutputStream = GZIPOutputStream(byteArrayOutputStream)
                gzipOutputStream.write(jsonObject.toString().toByteArray(Charsets.UTF_8))
                // Closing the gzip stream writes its trailer. Calling toByteArray before this
                // would yield an incomplete gzip stream.
                gzipOutputStream.close()

                val compressed = byteArrayOutputStream.toByteArray()
                byteArrayOutputStream.close()
                logger.debug("RN bundle file successfully compressed")

                fileOutputStream.write(compressed)
                logger.debug("RN bundle file successfully written")
            }
        } catch (exc: Exception) {
            logger.debug("Failed generating bundle zip file with bundleFile: $bundleFile and sourceMapFile: $sourceMapFile")
            throw TaskException("Failed generating bundle zip file.", exc)
        }
        return sourceMapJsonFile
    }

    /**
     * The file is memory-mapped and decoded as UTF-8, whatever the JVM's default encoding.
     */
    private fun File.readFileAsString(): String {
        var content = ""
        FileInputStream(this).use { inputStream ->
            val fileChannel = inputStream.channel
            val buffer =
                fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileChannel.size())

            val decode = Charsets.UTF_8.decode(buffer)
            content += decode
        }
        return content
    }

    private fun uploadSourcemap(jsonFile: File) {
        logger.info("About to upload RN bundle files")

        // The upload name is always sourcemap.json, whatever the local output file is called.
        val uploadFileParams = UploadFileParams(
            endpoint = EmbraceEndpoint.SOURCE_MAP,
            appId = appId.get(),
            apiToken = apiToken.get(),
            fileToUpload = jsonFile,
            fileName = "sourcemap.json",
            buildId = buildId.get(),
        )
        // The network service is looked up from the injection provider at run time, not at
        // configuration.
        val networkResult = dependencyInjectionProvider
            .get()
            .networkService
            .uploadFile(uploadFileParams)

        when (networkResult) {
            is HttpCallResult.Success ->
                logger.info(
                    "React Native sourcemap file was successfully uploaded. \n" +
                        "Variant=${variantInfo.get().name} " +
                        "build_id=${buildId.get()} " +
                        "\n"
                )

            is HttpCallResult.Failure -> logger.warn(
                "Failed to upload React Native sourcemap file. \n" +
                    "Variant=${variantInfo.get().name} " +
                    "build_id=${buildId.get()}. " +
                    "\nStatus=${networkResult.code} Error=${networkResult.errorMessage} \n"
            )

            is HttpCallResult.Error -> {
                // Only this outcome carries an exception. HTTP failures above report a status code
                // and message and are not sent to Sentry.
                logger.warn(
                    "Failed to upload React Native sourcemap file. \n" +
                        "Variant=${variantInfo.get().name} " +
                        "build_id=${buildId.get()}. " +
                        "\nException=${networkResult.exception} " +
                        "\n"
                )
                sentryLogger.get().sendException(networkResult.exception)
                buildReporter.get().onException(networkResult.exception)
            }
        }
    }

    override fun onRun() {
        // Returning here means debuggable variants produce no output file, no upload and no Sentry
        // event.
        if (variantInfo.get().isBuildTypeDebuggable) {
            logger.warn("The variant ${variantInfo.get().name} is debuggable, skipping bundle upload")
            return
        }

        // The API token is masked in this log line. Only the app ID and build ID are printed.
        logger.info(
            "Starting React native artifacts upload task " +
                "{app-id=${appId.get()}, api-token=****, " +
                "build-id=${buildId.get()}}."
        )

        // Both inputs must be set. Having only one of them counts the same as having neither.
        if (bundleFileProperty.isPresent && sourceMapInputFileProperty.isPresent) {
            val zipFile = zipBundle(
                bundleFile = bundleFileProperty.asFile.get(),
                sourceMapFile = sourceMapInputFileProperty.asFile.get(),
                sourceMapJsonFile = sourceMapJsonFileProperty.asFile.get()
            )
            uploadSourcemap(zipFile)
        } else {
            sentryLogger.get().sendEvent(
                SentryLevel.WARNING,
                message = "React native files were not uploaded.",
                appId = appId.get(),
                swazzlerVersion = "0.9.0",
                variant = variantInfo.get().name
            )
            logger.warn("React native files were not uploaded.")
        }
    }

    public companion object {
        public const val NAME: String = "embraceRNSourcemapGeneratorFor"
    }
}
