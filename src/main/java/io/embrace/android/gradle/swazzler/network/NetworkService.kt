/*
 * Abstracts the two kinds of request the plugin makes, a JSON post and a file upload, each taking
 * its own params object.
 */
package io.embrace.android.gradle.swazzler.network

/**
 * Sends requests to the backend; every outcome comes back as an [HttpCallResult].
 */
interface NetworkService {

    fun postJson(postJsonParams: PostJsonParams): HttpCallResult

    fun uploadFile(uploadFileParams: UploadFileParams): HttpCallResult
}
