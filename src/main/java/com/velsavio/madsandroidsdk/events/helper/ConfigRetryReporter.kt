/*
 * Reports a ConfigRetry event; cached_config tells whether a cached config exists at the retry,
 * and the sample rate falls back to 100 without a config.
 */
package com.velsavio.madsandroidsdk.events.helper

import com.velsavio.madsandroidsdk.config.Configs
import com.velsavio.madsandroidsdk.events.Event
import com.velsavio.madsandroidsdk.events.models.EventName
import com.velsavio.madsandroidsdk.events.reporter.EventReporter

class ConfigRetryReporter(
    private val hasCachedConfig: Boolean
) {
    fun report() {
        val event = Event(
            EventName.ConfigRetry,
            EventParametersFactory.create(
                bqId = EventName.ConfigRetry,
                sampleRate = Configs.dataDogSampleRate,
                cachedConfig = hasCachedConfig
            )
        )
        EventReporter.report(event)
    }
}
