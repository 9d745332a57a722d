/*
 * Reports that a cached config was fetched, with the sample rate of the current config, or 100
 * when none is loaded; EventReporter handles delivery.
 */
package com.velsavio.madsandroidsdk.events.helper

import com.velsavio.madsandroidsdk.config.Configs
import com.velsavio.madsandroidsdk.events.Event
import com.velsavio.madsandroidsdk.events.models.EventName
import com.velsavio.madsandroidsdk.events.reporter.EventReporter

class CachedConfigFetchedReporter {
    fun report() {
        val event = Event(
            EventName.CachedConfigFetched,
            EventParametersFactory.create(
                bqId = EventName.CachedConfigFetched,
                sampleRate = Configs.dataDogSampleRate
            )
        )
        EventReporter.report(event)
    }
}
