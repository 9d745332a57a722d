/*
 * Reports that a cached config failed to parse, with the current sample rate, or 100 without a
 * config; the event carries no ad or source fields.
 */
package com.velsavio.madsandroidsdk.events.helper

import com.velsavio.madsandroidsdk.config.Configs
import com.velsavio.madsandroidsdk.events.Event
import com.velsavio.madsandroidsdk.events.models.EventName
import com.velsavio.madsandroidsdk.events.reporter.EventReporter

class CachedConfigParseReporter {
    fun report() {
        val event = Event(
            EventName.CachedConfigParseFailure,
            EventParametersFactory.create(
                bqId = EventName.CachedConfigParseFailure,
                sampleRate = Configs.dataDogSampleRate
            )
        )
        EventReporter.report(event)
    }
}
