package io.embrace.android.gradle.swazzler.network

import java.io.File

/**
 * Contains all the required parameters to perform a file upload.
 */
data class UploadFileParams(val endpoint: EmbraceEndpoint,
                            val appId: String,
                            val apiToken: String,
                            val fileToUpload: File,
                            val fileName: String,
                            val buildId: String?)
