/*
 * Sends one analytics event as a JSON POST, after an optional random sampling cut. The request
 * goes through HttpHandler with a callback, and the caller gets no result. Failures are not
 * retried, and any reply other than 200, including one without a status code, is only logged as a
 * warning.
 */
package com.velsavio.madsandroidsdk.events.reporter

import com.velsavio.madsandroidsdk.events.Event
import com.velsavio.madsandroidsdk.utils.MediationUtils
import com.velsavio.oneringandroid.logger.LogLevel
import com.velsavio.oneringandroid.network.HttpHandler
import com.velsavio.oneringandroid.network.HttpRequest
import kotlinx.serialization.encodeToString
import java.net.URI
import kotlin.random.Random

/**
 * Sends analytics events to the MAds backend. An event that should be sampled is sent with a chance of its
 * sample rate in percent.
 */
object EventReporter {
    private const val EVENTS_URL = "https://backend.example/v1/events"

    fun report(event: Event) {
        val parameters = event.parameters
        // Random.nextInt(100) gives 0 to 99, so with sampleRate 25 only draws 0 to 24 are sent, 25
        // in 100; a rate of 0 drops every sampled event.
        if (parameters.shouldSample && Random.nextInt(100) >= parameters.sampleRate) {
            return
        }
        val request = HttpRequest.Builder()
            .setUri(URI(EVENTS_URL))
            .setRequestMethod(HttpHandler.HttpRequestMethod.POST)
            .setBody(HttpHandler.jsonFormat.encodeToString(event))
            .addJsonContentTypeHeader()
            .build()
        HttpHandler().makeRequest(request) { response ->
            if (response.responseCode != 200) {
                MediationUtils.log(
                    LogLevel.WARN,
                    "MAds SDK - Events - Failed to Send Event ${event.name} - HTTP Status: ${response.responseCode ?: ""}"
                )
            }
        }
    }
}
