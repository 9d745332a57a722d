/*
 * Reports a successful load of the ad passed at construction: report assembles a LoadSuccess event
 * from that ad and the configured sample rate and hands it to EventReporter.
 */
package com.velsavio.madsandroidsdk.events.helper

import com.velsavio.madsandroidsdk.base.interfaces.ABaseMediationAd
import com.velsavio.madsandroidsdk.config.Configs
import com.velsavio.madsandroidsdk.events.Event
import com.velsavio.madsandroidsdk.events.models.EventName
import com.velsavio.madsandroidsdk.events.reporter.EventReporter

class LoadSuccessReporter(
    private val ad: ABaseMediationAd
) {

    fun report() {
        // The same EventName serves as both the event name and the bqId parameter.
        val event = Event(
            EventName.LoadSuccess,
            EventParametersFactory.create(
                bqId = EventName.LoadSuccess,
                sampleRate = Configs.dataDogSampleRate,
                mediationAd = ad
            )
        )
        EventReporter.report(event)
    }
}
