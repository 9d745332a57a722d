/*
 * Bridges rewarded ad callbacks to a mediation RewardedVideoAdListener and logs each one through
 * IronLog.ADAPTER_CALLBACK. Load, failure, impression, click and close follow the same mapping as
 * the interstitial listener. The creative id is sent as an extra only when it is non-empty, and
 * impressions are reported as opens. Unlike the interstitial path, expiry reaches mediation as a
 * load failure, and a reward callback is forwarded.
 */
package com.ironsource.adapters.bidmachine.rewarded

import ae.a_2
import ae.c_2

import com.ironsource.adapters.bidmachine.BidMachineAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.logger.IronLog

class BidMachineRewardedListener(private val listener: RewardedVideoAdListener) : c_2 {

    override fun onAdLoaded(ad: a_2) {
        val creativeId = ad.auctionResult?.creativeId
        IronLog.ADAPTER_CALLBACK.verbose("creativeId = ${creativeId.orEmpty()}")
        // A null id and an empty id both lead to onAdLoadSuccess() with no map.
        if (creativeId.isNullOrEmpty()) {
            listener.onAdLoadSuccess()
        } else {
            listener.onAdLoadSuccess(mapOf("creativeId" to creativeId))
        }
    }

    override fun onAdLoadFailed(ad: a_2, error: we.a_2) {
        IronLog.ADAPTER_CALLBACK.error("Failed to load, errorCode = ${error.e()}, errorMessage = ${error.g()}")
        // The error type comes from BidMachineAdapter.getLoadErrorType, and the two error values
        // are passed on unchanged, the same ones written to the log.
        listener.onAdLoadFailed(
            BidMachineAdapter.getLoadErrorType(error),
            error.e(),
            error.g()
        )
    }

    override fun onAdImpression(ad: a_2) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdOpened()
    }

    override fun onAdShowFailed(ad: a_2, error: we.a_2) {
        IronLog.ADAPTER_CALLBACK.error("Failed to show, errorCode = ${error.e()}, errorMessage = ${error.g()}")
        listener.onAdShowFailed(error.e(), error.g())
    }

    override fun onAdClicked(ad: a_2) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClicked()
    }

    override fun onAdClosed(ad: a_2, finished: Boolean) {
        // The finished flag is not passed on; reward reaches mediation only through onAdRewarded.
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClosed()
    }

    // An expired rewarded ad is reported to mediation as a load failure
    override fun onAdExpired(ad: a_2) {
        IronLog.ADAPTER_CALLBACK.verbose()
        // Uses a fixed internal error type, code 1001 and the message "Ad expired", regardless of
        // the ad's state.
        listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL, 1001, "Ad expired")
    }

    override fun onAdRewarded(ad: a_2) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdRewarded()
    }
}
