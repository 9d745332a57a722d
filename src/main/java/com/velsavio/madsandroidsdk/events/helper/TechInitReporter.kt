/*
 * Reports a TechInit event through EventReporter; the factory gets only the event name and a fixed
 * sample rate of 100, independent of Configs.
 */
package com.velsavio.madsandroidsdk.events.helper

import com.velsavio.madsandroidsdk.events.Event
import com.velsavio.madsandroidsdk.events.models.EventName
import com.velsavio.madsandroidsdk.events.reporter.EventReporter

class TechInitReporter {
    fun report() {
        val event = Event(
            EventName.TechInit,
            EventParametersFactory.create(bqId = EventName.TechInit,  sampleRate = 100)
        )
        EventReporter.report(event)
    }
}
