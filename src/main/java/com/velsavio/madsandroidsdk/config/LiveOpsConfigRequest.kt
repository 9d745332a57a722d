package com.velsavio.madsandroidsdk.config

import com.velsavio.madsandroidsdk.events.helper.CachedConfigFetchedReporter
import com.velsavio.madsandroidsdk.events.helper.ConfigRequestReporter
import com.velsavio.madsandroidsdk.events.helper.ConfigRetryReporter
import com.velsavio.madsandroidsdk.events.helper.EventsHelper
import com.velsavio.madsandroidsdk.parameters.Segmentation
import com.velsavio.madsandroidsdk.utils.MediationUtils
import com.velsavio.oneringandroid.logger.LogLevel
import kotlinx.coroutines.launch
import java.util.Timer
import java.util.TimerTask

// Falls back to the cached configuration when no fresh one has arrived in time
private class LiveOpsCachedTimeout(private val loader: LiveOpsConfigLoader, private val config: LiveOpsConfig) : TimerTask() {
    /**
     * The cache timeout finishes the load with the cached config and marks it as coming from
     * cache. If a fresh config already finished the load, this call does nothing.
     */
    override fun run() {
        loader.onConfigLoaded(config, true)
    }
}

internal class LiveOpsConfigRequest(private val loader: LiveOpsConfigLoader, private val madsKey: String, private val segmentation: Segmentation?) {

    suspend fun run() {
        // check for cached config
        val cached = LiveOpsConfigLoader.loadCachedConfig(madsKey)

        if(cached != null) {
            MediationUtils.log(LogLevel.DEBUG, "MAds SDK - LiveOps - Request - Cached Configuration Fetched \u2705")
            // This is set before any request, so a later retry can report whether a cached config
            // exists.
            loader.cachedConfig = cached

            Configs.configure(cached)

            if (EventsHelper.isEnabled()) {
                EventsHelper.scope.launch {
                    CachedConfigFetchedReporter().report()
                }
            }

            // duration is given in seconds, defaults to 10 seconds
            val normalisedDuration = (cached.settings.duration ?: 10.0) * 1000
            val timer = Timer()
            timer.schedule(LiveOpsCachedTimeout(loader, cached), normalisedDuration.toLong())
            loader.cacheTimeoutTimer = timer
        } else {
            // This keeps retries from reporting a cached config that was never loaded.
            loader.cachedConfig = null
        }

        // build the JSON segments dictionary
        val segments = loader.buildSegments(segmentation)

        // The loop only ends once the load is finished, either by success, the cache timeout or a
        // failure; without a cached config, MAX_ATTEMPTS failed requests fail the load.
        while(true) {
            MediationUtils.log(
                LogLevel.DEBUG,
                "MAds SDK - LiveOps - Request - Requesting Configuration - Attempt: ${++loader.attempt}"
            )
            if (EventsHelper.isEnabled()) {
                EventsHelper.scope.launch {
                    ConfigRequestReporter().report()
                }
            }

            val request = LiveOpsConfigLoader.buildRequest(madsKey, segments)
            val response = LiveOpsConfigLoader.sendRequest(request)

            val config = LiveOpsConfigLoader.parseResponse(response)

            if(config != null) {
                MediationUtils.log(LogLevel.DEBUG, "MAds SDK - LiveOps - Request - LiveOps Configuration Fetched \u2705")
                Configs.configure(config)

                // notify there is an update and finish processing
                loader.onConfigLoaded(config, false)
                return
            }

            if(loader.cachedConfig == null && loader.attempt >= LiveOpsConfigLoader.MAX_ATTEMPTS) {
                loader.onLoadFailed()
                return
            }

            // Check whether loading is still in progress
            val fetching = synchronized(loader.lock) {
                loader.loading
            }

            // Once the load has finished, there is no retry delay.
            if(fetching) {
                // report retry
                val hasCachedConfig = loader.cachedConfig != null
                if (EventsHelper.isEnabled()) {
                    EventsHelper.scope.launch {
                        ConfigRetryReporter(hasCachedConfig).report()
                    }
                }

                loader.delayBeforeRetry(response)
            }

            // exit once loading has finished
            if(!LiveOpsConfigLoader.isRequesting(loader)) {
                return
            }
        }
    }

}
