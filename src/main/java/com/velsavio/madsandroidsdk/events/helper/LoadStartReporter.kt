/*
 * Announces that loading of a mediation ad has begun: report pairs the constructor's ad with the
 * Configs sample rate in a LoadStart event and forwards it to EventReporter.
 */
package com.velsavio.madsandroidsdk.events.helper

import com.velsavio.madsandroidsdk.base.interfaces.ABaseMediationAd
import com.velsavio.madsandroidsdk.config.Configs
import com.velsavio.madsandroidsdk.events.Event
import com.velsavio.madsandroidsdk.events.models.EventName
import com.velsavio.madsandroidsdk.events.reporter.EventReporter

class LoadStartReporter(
    private val ad: ABaseMediationAd
) {
    fun report() {
        // The event is built anew on each call, so a changed sample rate takes effect.
        val event = Event(
            EventName.LoadStart,
            EventParametersFactory.create(
                bqId = EventName.LoadStart,
                sampleRate = Configs.dataDogSampleRate,
                mediationAd = ad
            )
        )
        EventReporter.report(event)
    }
}
