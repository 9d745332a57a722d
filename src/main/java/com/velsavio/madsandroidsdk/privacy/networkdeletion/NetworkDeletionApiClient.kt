/*
 * Sends the network history request to the backend and suspends until the response arrives. The
 * request is encoded to JSON and posted with a JSON content type, and the callback-based handler
 * is bridged to a coroutine through a CompletableDeferred.
 */
package com.velsavio.madsandroidsdk.privacy.networkdeletion

import com.velsavio.oneringandroid.network.HttpHandler
import com.velsavio.oneringandroid.network.HttpRequest
import com.velsavio.oneringandroid.network.HttpResponse

import java.net.URI

import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * API Client that handles requests to the Mads backend
 */
class NetworkDeletionApiClient {

    private val json = Json {
        ignoreUnknownKeys = true
        // Pretty printing adds whitespace to the posted body. ignoreUnknownKeys applies only to
        // decoding, which this class never does.
        prettyPrint = true
    }

    /**
     * Posts the network history request to the backend and waits for its response
     */
    internal suspend fun registerHistory(request: RegisterHistoryRequest): HttpResponse {
        val jsonBody = json.encodeToString(request)

        val baseUrl = "https://backend.example"
        val url = "$baseUrl/v1/network/history"

        val httpRequest = HttpRequest.Builder()
            .setUri(URI(url))
            .setRequestMethod(HttpHandler.HttpRequestMethod.POST)
            .setBody(jsonBody)
            .addJsonContentTypeHeader()
            .build()

        // Only the handler's callback completes this, so await keeps suspending until that
        // callback fires or the coroutine is cancelled.
        val deferred = CompletableDeferred<HttpResponse>()

        HttpHandler().makeRequest(httpRequest) { httpResponse ->
            deferred.complete(httpResponse)
        }

        return deferred.await()
    }
}
