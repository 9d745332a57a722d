/*
 * Reports that a mediation ad failed to load: report builds a LoadFailure event from the ad given
 * at construction and the configured sample rate, then passes it to EventReporter.
 */
package com.velsavio.madsandroidsdk.events.helper

import com.velsavio.madsandroidsdk.base.interfaces.ABaseMediationAd
import com.velsavio.madsandroidsdk.config.Configs
import com.velsavio.madsandroidsdk.events.Event
import com.velsavio.madsandroidsdk.events.models.EventName
import com.velsavio.madsandroidsdk.events.reporter.EventReporter

/**
 * One instance is bound to a single ad, so repeated calls describe that same ad.
 */
class LoadFailureReporter(
    private val ad: ABaseMediationAd
) {
    fun report() {
        val event = Event(
            EventName.LoadFailure,
            EventParametersFactory.create(
                bqId = EventName.LoadFailure,
                sampleRate = Configs.dataDogSampleRate,
                mediationAd = ad
            )
        )
        EventReporter.report(event)
    }

}
