/*
 * Sends an ImpressionLost event with no ad attached to EventReporter, building a fresh event on
 * each report call.
 */
package com.velsavio.madsandroidsdk.events.helper

import com.velsavio.madsandroidsdk.config.Configs
import com.velsavio.madsandroidsdk.events.Event
import com.velsavio.madsandroidsdk.events.models.EventName
import com.velsavio.madsandroidsdk.events.reporter.EventReporter

class ImpressionLostReporter {
    fun report() {
        // The sample rate is read from Configs at call time, not at construction.
        val event = Event(
            EventName.ImpressionLost,
            EventParametersFactory.create(
                bqId = EventName.ImpressionLost,
                sampleRate = Configs.dataDogSampleRate
            )
        )
        EventReporter.report(event)
    }
}
