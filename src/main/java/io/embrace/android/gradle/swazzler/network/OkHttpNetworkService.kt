/*
 * Sends POST requests through a supplied OkHttpClient, carrying either a JSON string or a
 * multipart form with a file, and turns each outcome into an HttpCallResult. Both public methods
 * build the URL from baseUrl plus the endpoint's url, add the app id header when one is present,
 * run the call synchronously and pass the response to a shared handler. That handler reads the
 * body, logs it unless muteLogs is set, and closes the response. An exception thrown while
 * building, sending or reading is caught and returned as an Error rather than thrown.
 */
package io.embrace.android.gradle.swazzler.network

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.PluginErrorMessages
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Networking service that posts JSON and uploads files to the backend.
 */
class OkHttpNetworkService(
    private val okHttpClient: OkHttpClient,
    private val baseUrl: String,
    private val muteLogs: Boolean = false
):  NetworkService {

    private val jsonMediaType = "application/json".toMediaType()
    private val textMediaType = "text/plain".toMediaType()
    private val logger = Logger.newLogger(OkHttpNetworkService::class.java)

    private fun buildMultipartBody(uploadFileParams: UploadFileParams): MultipartBody {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("app", uploadFileParams.appId)
            .addFormDataPart("token", uploadFileParams.apiToken)

        // The build id part is optional, so a null, empty or whitespace-only id is left out of the
        // form instead of being sent blank.
        if (!uploadFileParams.buildId.isNullOrBlank()) {
            builder.addFormDataPart("id", uploadFileParams.buildId)
        }

        // The file part is tagged text/plain whatever the file holds, and fileName, not the name
        // on disk, becomes the part's filename.
        return builder.addFormDataPart("file", uploadFileParams.fileName,
                                       uploadFileParams.fileToUpload.asRequestBody(textMediaType))
            .build()
    }

    private fun buildRequest(body: RequestBody, url: String, appId: String?): Request {
        val builder = Request.Builder().url(url)
        // PostJsonParams allows a null app id, so the header is sent only for a non-blank one.
        if (!appId.isNullOrBlank()) {
            builder.addHeader("X-EM-AID", appId)
        }
        return builder.post(body).build()
    }

    private fun handleResponse(response: Response, appId: String?, apiToken: String?): HttpCallResult {
        val responseBody: String?
        val result: HttpCallResult
        if (response.isSuccessful) {
            // string() reads the whole body into memory; a response with no body gives a Success
            // holding null.
            responseBody = response.body?.string()
            if (!muteLogs) {
                logger.debug("Response: $responseBody")
            }
            result = HttpCallResult.Success(responseBody)
        } else {
            val responseCode = response.code
            responseBody = when (responseCode) {
                // On 403 the server's body is not read; the message comes from the plugin's
                // invalid-token text built from the app id and token.
                403 -> PluginErrorMessages.getInvalidApiTokenError(appId, apiToken)
                else -> response.body?.string()
            }
            if (!muteLogs) {
                logger.error("Error code: $responseCode | message: $responseBody")
            }
            result = HttpCallResult.Failure(responseBody, responseCode)
        }
        // Closing after the body is read releases the response on both the success and failure
        // paths.
        response.close()
        return result
    }

    override fun postJson(postJsonParams: PostJsonParams): HttpCallResult {
        var result: HttpCallResult
        try {
            val request = buildRequest(
                body = postJsonParams.body.toRequestBody(jsonMediaType),
                url = buildUrl(postJsonParams.endpoint),
                appId = postJsonParams.appId)

            val call = executeCall(request)
            result = handleResponse(call, postJsonParams.appId, postJsonParams.apiToken)
        } catch (e: Exception) {
            if (!muteLogs) {
                logger.error("Exception: ${e.message}")
            }
            result = HttpCallResult.Error(e)
        }
        return result
    }

    override fun uploadFile(uploadFileParams: UploadFileParams): HttpCallResult {
        var result: HttpCallResult
        try {
            val multipartBody = buildMultipartBody(uploadFileParams)
            val request = buildRequest(multipartBody, buildUrl(uploadFileParams.endpoint), uploadFileParams.appId)

            val response = executeCall(request)
            result = handleResponse(response, uploadFileParams.appId, uploadFileParams.apiToken)
        } catch (e: Exception) {
            if (!muteLogs) {
                logger.error("Exception: ${e.message}")
            }
            result = HttpCallResult.Error(e)
        }
        return result
    }

    /**
     * execute() blocks the calling thread until the response arrives or the call fails.
     */
    private fun executeCall(request: Request) = okHttpClient.newCall(request).execute()

    /**
     * Plain concatenation with no separator added: a baseUrl ending in "api" and an endpoint url
     * "/log" give "api/log".
     */
    private fun buildUrl(endpoint: EmbraceEndpoint) = "$baseUrl${endpoint.url}"
}
