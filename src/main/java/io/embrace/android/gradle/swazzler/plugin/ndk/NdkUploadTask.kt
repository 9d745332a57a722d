/*
 * onRun gathers the .so files, hashes them, runs the handshake, uploads only what the backend
 * names and then writes the resource. One hash map feeds both the handshake request and the
 * resource, so both list the same files. Errors passed to onError are only logged, while an
 * IOException from any step fails the task as TaskException.
 */
package io.embrace.android.gradle.swazzler.plugin.ndk

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.plugin.GradleUploadTask
import io.embrace.android.gradle.swazzler.plugin.TaskException
import io.embrace.android.gradle.swazzler.util.HashUtils
import java.io.File
import java.io.IOException
import java.util.Base64
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputDirectory

/**
 * Uploads a variant's NDK symbols: hashes each shared object per architecture, asks the backend
 * (handshake) which of them it lacks, uploads those, and writes the architecture/file/hash map as
 * a string resource into [generatedEmbraceResourcesDirectory].
 */
open class NdkUploadTask : GradleUploadTask() {
    private val logger = Logger.newLogger(NdkUploadTask::class.java)

    /** One folder per architecture, named after it. */
    @get:InputFiles
    val architecturesDirectory: ConfigurableFileCollection = objects.fileCollection()

    /**
     * buildId goes into every upload form but not into the handshake request.
     */
    @get:Input
    val buildId: Property<String> = objects.property(String::class.java)

    @get:Input
    val variant: Property<String> = objects.property(String::class.java)

    /**
     * When false, onRun returns before anything is read, uploaded or written.
     */
    @get:Input
    val ndkEnabled: Property<Boolean> = objects.property(Boolean::class.java)

    /**
     * The resource file is written to values/ndk_symbols.xml under this directory.
     */
    @get:OutputDirectory
    val generatedEmbraceResourcesDirectory: DirectoryProperty = objects.directoryProperty()

    override fun onRun() {
        if (!ndkEnabled.get()) {
            logger.info("NDK is not enabled for variant ${variant.get()}, skipping symbols upload.")
            return
        }
        // Maps each architecture folder name to its .so file names and their Files, with names
        // sorted. A null from listFiles becomes empty, and architectures without .so files are
        // dropped. For example, arm64-v8a holding libb.so and liba.so gives {arm64-v8a: {liba.so,
        // libb.so}}.
        val files = architecturesDirectory.files.filter { it.isDirectory }.associate { dir ->
            dir.name to dir.listFiles { file -> file.isFile && file.name.endsWith(".so") }.orEmpty()
                .sortedBy { it.name }.associateBy { it.name }
        }.filterValues { it.isNotEmpty() }
        // With nothing to hash, the handshake, the uploads and the resource are all skipped.
        if (files.isEmpty()) {
            logger.warn("No NDK symbol files found for variant ${variant.get()}, skipping symbols upload.")
            return
        }
        try {
            // Same shape, with each File replaced by its SHA-1.
            val symbols = files.mapValues { (_, archFiles) -> archFiles.mapValues { HashUtils.generateSha1FromFile(it.value) } }
            val requested = handshake(symbols)
            // Names that are not in the local map, or that arrive under an unknown architecture,
            // are ignored.
            requested.forEach { (arch, names) ->
                names.forEach { name -> files[arch]?.get(name)?.let { upload(arch, it) } }
            }
            // Written even when the handshake failed and nothing was uploaded, since requested is
            // then empty.
            writeSymbolsResource(symbols)
        } catch (e: IOException) {
            throw TaskException("NDK symbols upload failed.", e)
        }
    }

    /**
     * Returns the files the backend asks for, per architecture; none when the handshake fails.
     */
    private fun handshake(symbols: Map<String, Map<String, String>>): Map<String, List<String>> {
        val gson = dependencyInjectionProvider.get().gson
        val request = NdkUploadHandshakeRequest(appId.get(), apiToken.get(), variant.get(), symbols)
        // Stays empty unless onResponse assigns it, so an onError call yields no requests.
        var requested: Map<String, List<String>> = emptyMap()
        executeUpload(
            urlSymbolUpload.get() + EmbraceEndpoint.NDK_HANDSHAKE.url,
            gson.toJson(request).toRequestBody(JSON),
            object : UploadResponse {
                override fun onResponse(body: ResponseBody?) {
                    // A null body gives a null string, which Gson turns into a null response, so
                    // requested becomes empty.
                    val response = gson.fromJson(body?.string(), NdkUploadHandshakeResponse::class.java)
                    requested = response?.symbols.orEmpty()
                    logger.info("NDK handshake for variant ${variant.get()} requested: $requested")
                }

                override fun onError(error: String, statusCode: Int) {
                    logger.warn("NDK handshake failed. $error")
                }
            }
        )
        return requested
    }

    private fun upload(arch: String, file: File) {
        // A form carrying the credentials, the build id, the architecture and the raw .so file
        // under its own name.
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart(KEY_APP_ID, appId.get())
            .addFormDataPart(KEY_API_TOKEN, apiToken.get())
            .addFormDataPart(KEY_BUILD_ID, buildId.get())
            .addFormDataPart(KEY_ARCH, arch)
            .addFormDataPart(KEY_MAPPING_FILE, file.name, file.asRequestBody(OCTET_STREAM))
            .build()
        // A failed file is only logged, so the remaining requested files still upload.
        executeUpload(urlSymbolUpload.get() + EmbraceEndpoint.NDK.url, multipart, object : UploadResponse {
            override fun onResponse(body: ResponseBody?) {
                logger.info("Uploaded NDK symbols $arch/${file.name}")
            }

            override fun onError(error: String, statusCode: Int) {
                logger.warn("Failed to upload NDK symbols $arch/${file.name}. $error")
            }
        })
    }

    private fun writeSymbolsResource(symbols: Map<String, Map<String, String>>) {
        val json = dependencyInjectionProvider.get().gson.toJson(symbols)
        // Base64 of the UTF-8 JSON contains only letters, digits, +, / and =, so the value needs
        // no XML escaping inside the string element.
        val encoded = Base64.getEncoder().encodeToString(json.toByteArray(Charsets.UTF_8))
        val valuesDir = File(generatedEmbraceResourcesDirectory.asFile.get(), "values")
        // writeText does not create parent folders, so values/ must exist first.
        valuesDir.mkdirs()
        // Replaces any file written by an earlier run.
        File(valuesDir, SYMBOLS_RESOURCE_FILE).writeText(
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n" +
                "    <string name=\"$SYMBOLS_RESOURCE_NAME\" translatable=\"false\">$encoded</string>\n</resources>\n"
        )
    }

    companion object {
        const val KEY_ARCH = "arch"
        const val SYMBOLS_RESOURCE_NAME = "emb_ndk_symbols"
        const val SYMBOLS_RESOURCE_FILE = "ndk_symbols.xml"
        private val JSON = "application/json".toMediaType()
        private val OCTET_STREAM = "application/octet-stream".toMediaType()
    }
}
