/*
 * Sends a NoConfig event with no ad attached to EventReporter each time report runs.
 */
package com.velsavio.madsandroidsdk.events.helper

import com.velsavio.madsandroidsdk.config.Configs
import com.velsavio.madsandroidsdk.events.Event
import com.velsavio.madsandroidsdk.events.models.EventName
import com.velsavio.madsandroidsdk.events.reporter.EventReporter

class NoConfigReporter {
    fun report() {
        // Only the bqId and the Configs sample rate reach the factory.
        val event = Event(
            EventName.NoConfig,
            EventParametersFactory.create(
                bqId = EventName.NoConfig,
                sampleRate = Configs.dataDogSampleRate
            )
        )
        EventReporter.report(event)
    }
}
