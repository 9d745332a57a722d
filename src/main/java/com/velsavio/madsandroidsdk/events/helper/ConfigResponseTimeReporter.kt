/*
 * Wraps a config response time, given in seconds, in a ConfigResponseTime event and passes it to
 * EventReporter each time report is called.
 */
package com.velsavio.madsandroidsdk.events.helper

import com.velsavio.madsandroidsdk.events.Event
import com.velsavio.madsandroidsdk.events.models.EventName
import com.velsavio.madsandroidsdk.events.reporter.EventReporter

class ConfigResponseTimeReporter(
    private val seconds: Double,
    private val sampled: Boolean,
    private val source: String,
) {
    fun report() {
        // Seconds are truncated to whole microseconds (1.5 gives 1500000), and the sample rate is
        // fixed at 100 rather than read from Configs.
        val event = Event(
            EventName.ConfigResponseTime,
            EventParametersFactory.create(
                bqId = EventName.ConfigResponseTime,
                sampleRate = 100,
                shouldSample = sampled,
                source = source,
                microseconds = (seconds * 1_000_000).toInt()
            )
        )
        EventReporter.report(event)
    }
}
