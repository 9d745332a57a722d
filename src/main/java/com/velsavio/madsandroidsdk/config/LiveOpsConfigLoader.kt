/*
 * Loads the LiveOps configuration for an app key. load() takes the lock, stores the callbacks and
 * starts a LiveOpsConfigRequest on the IO dispatcher. That request retries the network call and
 * may schedule a fallback to a cached config. Each load finishes through onConfigLoaded or
 * onLoadFailed. Each of those clears the loading flag under the lock first, so only the first to
 * run proceeds and any later call does nothing. Freshly fetched configs are written to an
 * app-private file named after the key, and loadCachedConfig reads that file back on the next
 * load.
 */
package com.velsavio.madsandroidsdk.config

import android.content.Context
import com.velsavio.madsandroidsdk.base.listener.FailureReason
import com.velsavio.madsandroidsdk.base.listener.InitializationFailure
import com.velsavio.madsandroidsdk.events.helper.CachedConfigParseReporter
import com.velsavio.madsandroidsdk.events.helper.ConfigLoadedReporter
import com.velsavio.madsandroidsdk.events.helper.ConfigParseFailureReporter
import com.velsavio.madsandroidsdk.events.helper.ConfigResponseTimeReporter
import com.velsavio.madsandroidsdk.events.helper.EventsHelper
import com.velsavio.madsandroidsdk.events.helper.NoConfigReporter
import com.velsavio.madsandroidsdk.parameters.Segmentation
import com.velsavio.madsandroidsdk.utils.MediationUtils
import com.velsavio.oneringandroid.logger.LogLevel
import com.velsavio.oneringandroid.network.HttpHandler
import com.velsavio.oneringandroid.network.HttpRequest
import com.velsavio.oneringandroid.network.HttpResponse
import com.velsavio.oneringandroid.utils.Utils
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.io.FileNotFoundException
import java.net.URI
import java.util.Timer

internal class LiveOpsConfigLoader {
    /**
     * Set by the request only when a cached config exists, and cancelled and cleared by whichever
     * completion path runs first.
     */
    var cacheTimeoutTimer: Timer? = null
    var onConfigurationLoaded: (() -> Unit)? = null
    var onFailedToLoadConfiguration: ((InitializationFailure) -> Unit)? = null

    /**
     * Wall-clock milliseconds at the start of load. Both completion paths log the elapsed time,
     * and onConfigLoaded also reports it.
     */
    var startTime: Long = 0L
    /**
     * While this is non-null, the attempt limit never fails the load. The load then ends only
     * through a fresh config or the cache timeout.
     */
    var cachedConfig: LiveOpsConfig? = null
    /**
     * Holds the text form of the last segments built. It is only logged, and only on success.
     */
    var segmentsText: String? = null
    /**
     * Reset to 0 by load and incremented by the request before each send. It drives the backoff
     * and appears in the failure message.
     */
    var attempt = 0

    private var madsKey: String = ""
    // an uncaught failure while loading ends the load as failed
    private val exceptionHandler = CoroutineExceptionHandler { _, _ -> onLoadFailed() }
    /**
     * Read and written only under lock. It is true from load() until the first completion path
     * runs.
     */
    var loading = false
    val lock = Object()

    /**
     * The delay is capped at 30 seconds when an HTTP status came back and at 5 seconds when none
     * did. For example, if the backoff helper returns 8000 for a failed connection, the wait is
     * 5000 plus 0 to 49 ms of jitter.
     */
    suspend fun delayBeforeRetry(response: HttpResponse) {
        // a missing response code means the request itself failed
        val retryDelayCap = if(response.responseCode != null) 30000L else 5000L

        // attempt has already been incremented for the request that just failed, so the first
        // retry passes 0.
        val exponentialDelay = Utils.calculateExponentialBackoffDelay(attempt - 1)
        val backoff = if(exponentialDelay > retryDelayCap) retryDelayCap else exponentialDelay
        val duration = backoff + (0 until 50).random()
        MediationUtils.log(
            LogLevel.WARN,
            "MAds SDK - LiveOps - Request - Failed to Retrieve Configuration - Attempt: $attempt - HTTP Status: ${response.responseCode ?: ""} - Retrying in ${duration}ms"
        )
        delay(duration)
    }

    /**
     * Starts from the implicit segments and adds each user segment whose key is not already
     * present. For example, if the implicit segments hold "a" and the user gives "a" and "b", only
     * "b" is added. The combined map becomes the request body.
     */
    fun buildSegments(segmentation: Segmentation?): Map<String, JsonElement> {
        val segments = buildImplicitSegments()
        val userSegments = segmentation?.segments
        if (userSegments != null) {
            for ((key, value) in userSegments) {
                // implicit segments take precedence over user provided ones
                if (segments.containsKey(key)) {
                    MediationUtils.log(
                        LogLevel.WARN,
                        "MAds SDK - LiveOps - Request - LiveOps user segment '$key' matches an existing implicit segment. Ignoring user provided value"
                    )
                    continue
                }
                segments[key] = value
            }
        }
        segmentsText = segments.toString()
        return segments
    }

    /**
     * Returns early unless a load is active. That makes it a no-op after onConfigLoaded has run or
     * when it is called twice, including when the coroutine exception handler calls it.
     */
    fun onLoadFailed() {
        synchronized(lock) {
            if(!loading) {
                return
            }

            loading = false
        }

        // Stops the cached-config fallback so its task does not stay queued after the load has
        // ended.
        cacheTimeoutTimer?.run{
            cancel()
            purge()
            cacheTimeoutTimer = null
        }

        MediationUtils.log(
            LogLevel.ERROR,
            "MAds SDK - LiveOps - Request - Failed to load LiveOps Configuration - Time: ${Utils.timeIntervalInSeconds(startTime)}s \u274c"
        )

        if (EventsHelper.isEnabled()) {
            EventsHelper.scope.launch {
                NoConfigReporter().report()
            }
        }

        onFailedToLoadConfiguration?.invoke(
            InitializationFailure(
                FailureReason.LiveOpsConfigurationUnavailable,
                "Failed to obtain a configuration in $attempt attempts")
        )
    }

    /**
     * Called with usedCache false by the request when a fresh config arrives, and with true by the
     * cache timeout task. Whichever of these calls arrives first completes the load, and the later
     * one returns early.
     */
    fun onConfigLoaded(config: LiveOpsConfig, usedCache: Boolean) {
        synchronized(lock) {
            if(!loading) {
                return
            }

            loading = false
        }

        cacheTimeoutTimer?.run {
            cancel()
            purge()
            cacheTimeoutTimer = null
        }

        val timeInterval = Utils.timeIntervalInSeconds(startTime)
        MediationUtils.log(
            LogLevel.DEBUG,
            "MAds SDK - LiveOps - Request - LiveOps Configuration Loaded - Load Time: ${timeInterval}s - From Cache: $usedCache \u2705"
        )

        // Only network configs are written, so the cache always holds the last fetched response
        // rather than rewriting itself.
        if(!usedCache) {
            // save the config to disk
            saveCachedConfig(madsKey, config)
            MediationUtils.log(LogLevel.DEBUG, "MAds SDK - LiveOps - Request - Saved Loaded Configuration to Cache")
        }

        // report the segments
        MediationUtils.log(LogLevel.DEBUG, "MAds SDK - LiveOps - Segmentation - Segments: $segmentsText")

        // report the segmentation name
        MediationUtils.logFromMessages(LogLevel.DEBUG, LogMessages.START_WITH_SEGMENT_NAME, config.segment)

        if (EventsHelper.isEnabled()) {
            EventsHelper.scope.launch {
                ConfigLoadedReporter(usedCache, config.segment).report()
            }
        }
        if (EventsHelper.isEnabled()) {
            EventsHelper.scope.launch {
                ConfigResponseTimeReporter(timeInterval, usedCache, config.segment).report()
            }
        }

        // complete the chain
        onConfigurationLoaded?.invoke()
    }

    /**
     * Returns silently, without calling either callback, if a load is already running. An empty
     * key fails at once through the callback, leaving loading false. Otherwise the state is set
     * inside the lock and the request is launched outside it.
     */
    fun load(madsKey: String, segmentation: Segmentation?, onConfigurationLoaded: () -> Unit, onFailedToLoadConfiguration: (InitializationFailure) -> Unit) {
        synchronized(lock) {
            if(loading) {
                return
            }

            if(madsKey.isEmpty()) {
                MediationUtils.log(
                    LogLevel.ERROR,
                    "MAds SDK - LiveOps - Request - Failed to load LiveOps Configuration - The MAds AppKey has no value \u274c"
                )
                onFailedToLoadConfiguration(InitializationFailure(FailureReason.InvalidAppKey, "The MAds AppKey has no value"))
                return
            }

            loading = true
            attempt = 0
            this.madsKey = madsKey
            this.onConfigurationLoaded = onConfigurationLoaded
            this.onFailedToLoadConfiguration = onFailedToLoadConfiguration
            this.startTime = System.currentTimeMillis()
        }

        // A fresh scope with the exception handler turns any uncaught exception in the request
        // into onLoadFailed.
        CoroutineScope(Dispatchers.IO + exceptionHandler).launch {
            LiveOpsConfigRequest(this@LiveOpsConfigLoader, madsKey, segmentation).run()
        }
    }

    companion object {
        // Requests made without a cached config before the load fails.
        const val MAX_ATTEMPTS = 5

        /**
         * Returns null for missing or empty content and for a body that fails to parse. Only a
         * parse failure is reported and logged. Decoding into a nullable type means a JSON null
         * body also yields null.
         */
        fun parseResponse(response: HttpResponse): LiveOpsConfig? =
             try {
                 val json = response.content
                 if(!json.isNullOrEmpty()) {
                     HttpHandler.jsonFormat.decodeFromString<LiveOpsConfig?>(json)
                 } else {
                     null
                 }
             } catch(exception: Exception) {
                 if (EventsHelper.isEnabled()) {
                     EventsHelper.scope.launch {
                         ConfigParseFailureReporter().report()
                     }
                 }

                 MediationUtils.log(
                     LogLevel.ERROR,
                     "MAds SDK - LiveOps - Request - Failed to Parse LiveOps Config - Exception: ${exception.message} \u274c"
                 )
                 null
            }

        /**
         * Bridges the callback-based HttpHandler into a suspend call: the coroutine suspends until
         * the response callback completes the deferred.
         */
        suspend fun sendRequest(request: HttpRequest): HttpResponse {
            val deferred = CompletableDeferred<HttpResponse>()
            HttpHandler().makeRequest(request) { response ->
                deferred.complete(response)
            }
            return deferred.await()
        }

        /**
         * Builds a POST with a JSON content type. The body is the segments map serialized as a
         * JSON object, and the key is embedded in the URL path.
         */
        fun buildRequest(madsKey: String, segments: Map<String, JsonElement>): HttpRequest {
            val body = JsonObject(segments).toString()
            val url = "https://m-ads-configs.example/configs/$madsKey/latest/config-v1.json"
            return HttpRequest.Builder()
                .setUri(URI(url))
                .setRequestMethod(HttpHandler.HttpRequestMethod.POST)
                .setBody(body)
                .addJsonContentTypeHeader()
                .build()
        }

        /**
         * Reads the file that saveCachedConfig writes for the same key. Returns null when there is
         * no context, when the file is missing, or when parsing fails. It decodes with the default
         * Json rather than HttpHandler.jsonFormat, which is used for network responses.
         */
        fun loadCachedConfig(madsKey: String): LiveOpsConfig? {
            val fileName = "mads_config$madsKey"
            val context = MediationUtils.context ?: return null

            val cachedConfig = try {
                context.openFileInput(fileName).bufferedReader().use {
                    Json.decodeFromString<LiveOpsConfig>(it.readText())
                }
            }
            // thrown when the file name being opened does not exist
            catch(exception: FileNotFoundException) {
                MediationUtils.log(
                    LogLevel.DEBUG,
                    "MAds SDK - LiveOps - Request - Cached Config File Not Found - MAdsKey: $madsKey \u274c"
                )
                return null
            } catch(exception: Exception) {
                if (EventsHelper.isEnabled()) {
                    EventsHelper.scope.launch {
                        CachedConfigParseReporter().report()
                    }
                }

                MediationUtils.log(
                    LogLevel.WARN,
                    "MAds SDK - LiveOps - Request - Failed to Parse Cached Config - MAdsKey: $madsKey \u274c"
                )
                return null
            }

            return cachedConfig
        }

        /**
         * MODE_PRIVATE replaces any earlier file for this key. A write error is printed and
         * swallowed, and nothing is written when there is no context.
         */
        private fun saveCachedConfig(madsKey: String, config: LiveOpsConfig) {
            val fileName = "mads_config${madsKey}"
            val context = MediationUtils.context

            if(context != null) {
                try {
                    context.openFileOutput(fileName, Context.MODE_PRIVATE).bufferedWriter().use {
                        it.write(Json.encodeToString<LiveOpsConfig>(config));
                    }
                } catch(exception: Exception) {
                    exception.printStackTrace()
                }
            }
        }

        /**
         * Reads the flag under the loader's lock, which the request loop uses to stop once the
         * load has finished by any path.
         */
        fun isRequesting(loader: LiveOpsConfigLoader): Boolean {
            return synchronized(loader.lock) {
                loader.loading
            }
        }
    }
}
