/*
 * Reports the segment of the loaded config, sent as source, and whether it came from cache, sent
 * as cached_config; the sample rate is read when report runs.
 */
package com.velsavio.madsandroidsdk.events.helper

import com.velsavio.madsandroidsdk.config.Configs
import com.velsavio.madsandroidsdk.events.Event
import com.velsavio.madsandroidsdk.events.models.EventName
import com.velsavio.madsandroidsdk.events.reporter.EventReporter

class ConfigLoadedReporter(
    private val usedCache: Boolean,
    private val segment: String
) {
    fun report() {
        val event = Event(
            EventName.ConfigLoaded,
            EventParametersFactory.create(
                bqId = EventName.ConfigLoaded,
                sampleRate = Configs.dataDogSampleRate,
                source = segment,
                cachedConfig = usedCache
            )
        )
        EventReporter.report(event)
    }
}
