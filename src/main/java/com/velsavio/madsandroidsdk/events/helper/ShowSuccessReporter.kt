/*
 * Reports a successful show of the ad given at construction: report combines that ad and the
 * configured sample rate into a ShowSuccess event sent through EventReporter.
 */
package com.velsavio.madsandroidsdk.events.helper

import com.velsavio.madsandroidsdk.base.interfaces.ABaseMediationAd
import com.velsavio.madsandroidsdk.config.Configs
import com.velsavio.madsandroidsdk.events.Event
import com.velsavio.madsandroidsdk.events.models.EventName
import com.velsavio.madsandroidsdk.events.reporter.EventReporter

class ShowSuccessReporter(
    private val ad: ABaseMediationAd
) {

    fun report() {
        // Every call sends one event; calling twice reports the show twice.
        val event = Event(
            EventName.ShowSuccess,
            EventParametersFactory.create(
                bqId = EventName.ShowSuccess,
                sampleRate = Configs.dataDogSampleRate,
                mediationAd = ad
            )
        )
        EventReporter.report(event)
    }
}
