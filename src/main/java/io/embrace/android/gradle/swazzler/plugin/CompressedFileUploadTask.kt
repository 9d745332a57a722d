/*
 * Uploads one file to an Embrace endpoint, which is PROGUARD unless configured otherwise, and logs
 * the outcome. GradleTask.run() calls onRun(), which calls upload(). The request combines this
 * task's file, filename, build id and endpoint with appId and apiToken, which are not declared in
 * this class. Of the three HttpCallResult cases, only Error is also sent to Sentry and the build
 * reporter.
 */
package io.embrace.android.gradle.swazzler.plugin

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.network.HttpCallResult
import io.embrace.android.gradle.swazzler.network.UploadFileParams
import java.io.IOException
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile

open class CompressedFileUploadTask : GradleUploadTask() {
    private val logger = Logger.newLogger(CompressedFileUploadTask::class.java)

    @get:InputFile
    val uploadFile: RegularFileProperty = objects.fileProperty()

    @get:Input
    val buildId: Property<String> = objects.property(String::class.java)

    @get:Input
    val filename: Property<String> = objects.property(String::class.java)

    @get:Input
    val endpoint: Property<EmbraceEndpoint> = objects.property(EmbraceEndpoint::class.java)
        .convention(EmbraceEndpoint.PROGUARD)

    /**
     * Uploads the compressed file to Embrace and logs the result. Upload errors are also
     * reported to Sentry and the build reporter.
     */
    @Throws(IOException::class)
    private fun upload() {
        val fileToUpload = uploadFile.asFile.get()
        logger.info(("Uploading compressed file {${fileToUpload.path}}"))
        // Every get() here throws if its property has no value, so dependencyInjectionProvider and
        // the id properties must be set before execution.
        val uploadResponse = dependencyInjectionProvider.get().networkService.uploadFile(
            UploadFileParams(
                endpoint.get(), appId.get(), apiToken.get(),
                fileToUpload, filename.get(), buildId.get()
            )
        )
        when (uploadResponse) {
            is HttpCallResult.Success -> {
                logger.info("File was successfully uploaded. \nVariant=${variantInfo.get().name} build_id=${buildId.get()} \n")
            }
            is HttpCallResult.Failure -> {
                logger.warn(
                    "Failed to upload file. \nVariant=${variantInfo.get().name} build_id=${buildId.get()}. " +
                            "\nStatus=${uploadResponse.code} Error=${uploadResponse.errorMessage} \n"
                )
            }
            is HttpCallResult.Error -> {
                logger.warn("Failed to upload file \nVariant=${variantInfo.get().name} build_id=${buildId.get()}. \nException=${uploadResponse.exception} \n")
                // No branch rethrows, so a failed upload is reported but does not fail the task.
                sentryLogger.get().sendException(uploadResponse.exception)
                buildReporter.get().onException(uploadResponse.exception)
            }
        }
    }

    override fun onRun() {
        upload()
    }
}
