/*
 * Records that showing a mediation ad failed: report builds a ShowFailure event from the ad held
 * since construction plus the Configs sample rate, and passes it to EventReporter.
 */
package com.velsavio.madsandroidsdk.events.helper

import com.velsavio.madsandroidsdk.base.interfaces.ABaseMediationAd
import com.velsavio.madsandroidsdk.config.Configs
import com.velsavio.madsandroidsdk.events.Event
import com.velsavio.madsandroidsdk.events.models.EventName
import com.velsavio.madsandroidsdk.events.reporter.EventReporter

class ShowFailureReporter(
    private val ad: ABaseMediationAd
) {
    fun report() {
        // A new event is created per call; nothing is cached between calls.
        val event = Event(
            EventName.ShowFailure,
            EventParametersFactory.create(
                bqId = EventName.ShowFailure,
                sampleRate = Configs.dataDogSampleRate,
                mediationAd = ad
            )
        )
        EventReporter.report(event)
    }
}
