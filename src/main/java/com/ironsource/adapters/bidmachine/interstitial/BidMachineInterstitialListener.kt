/*
 * Forwards the ad object's lifecycle callbacks to a mediation InterstitialAdListener and logs each
 * one through IronLog.ADAPTER_CALLBACK. A successful load passes the auction creative id as an
 * extra only when one exists. Load failures are classified by BidMachineAdapter.getLoadErrorType.
 * Impressions are reported as opens, and expiry is only logged.
 */
package com.ironsource.adapters.bidmachine.interstitial

import ba.a_2
import ba.c_2

import com.ironsource.adapters.bidmachine.BidMachineAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.logger.IronLog

class BidMachineInterstitialListener(private val listener: InterstitialAdListener) : c_2 {

    override fun onAdLoaded(interstitialAd: a_2) {
        // The safe call yields null when there is no auction result, so a missing result and a
        // missing id both take the plain success path.
        val creativeId = interstitialAd.auctionResult?.creativeId
        IronLog.ADAPTER_CALLBACK.verbose("creativeId = ${creativeId.orEmpty()}")
        // Empty ids are treated like null, so mediation never gets a blank creativeId; for example
        // "" leads to onAdLoadSuccess() with no map.
        if (creativeId.isNullOrEmpty()) {
            listener.onAdLoadSuccess()
        } else {
            listener.onAdLoadSuccess(mapOf("creativeId" to creativeId))
        }
    }

    override fun onAdLoadFailed(interstitialAd: a_2, error: we.a_2) {
        IronLog.ADAPTER_CALLBACK.error("Failed to load, errorCode = ${error.e()}, errorMessage = ${error.g()}")
        listener.onAdLoadFailed(
            BidMachineAdapter.getLoadErrorType(error),
            error.e(),
            error.g()
        )
    }

    override fun onAdImpression(interstitialAd: a_2) {
        IronLog.ADAPTER_CALLBACK.verbose()
        // Mediation is told the ad opened when the impression fires.
        listener.onAdOpened()
    }

    override fun onAdShowFailed(interstitialAd: a_2, error: we.a_2) {
        IronLog.ADAPTER_CALLBACK.error("Failed to show, errorCode = ${error.e()}, errorMessage = ${error.g()}")
        listener.onAdShowFailed(error.e(), error.g())
    }

    override fun onAdClicked(interstitialAd: a_2) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClicked()
    }

    /**
     * The finished flag is not used; every close is reported the same way.
     */
    override fun onAdClosed(interstitialAd: a_2, finished: Boolean) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClosed()
    }

    override fun onAdExpired(interstitialAd: a_2) {
        // Mediation receives no callback for expiry here.
        IronLog.ADAPTER_CALLBACK.verbose()
    }
}
