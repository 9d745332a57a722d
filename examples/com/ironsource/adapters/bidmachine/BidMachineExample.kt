/*
 * Sends every call a BidMachine listener makes into PrintingListener, which prints it tagged
 * "interstitial" or "rewarded". Each listener is passed to ba.a_2 or ae.a_2, and main then drives
 * the returned object through load, show, click, close and expire. The printed lines therefore
 * show, step by step, what each listener forwards to the mediation listener interfaces.
 * PrintingListener implements both interfaces, so one class serves both ad types.
 */
package com.ironsource.adapters.bidmachine

import com.ironsource.adapters.bidmachine.interstitial.BidMachineInterstitialListener
import com.ironsource.adapters.bidmachine.rewarded.BidMachineRewardedListener
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import we.AuctionResult

/** Stands in for ironSource's mediation: prints each call the BidMachine listeners make to it. */
private class PrintingListener(private val ad: String) : InterstitialAdListener, RewardedVideoAdListener {
    override fun onAdLoadSuccess() = println("$ad -> onAdLoadSuccess()")
    /**
     * This overload prints the extra data through the map's toString, so its keys and values
     * appear inline.
     */
    override fun onAdLoadSuccess(extraData: Map<String, Any>) = println("$ad -> onAdLoadSuccess($extraData)")
    override fun onAdLoadFailed(adapterErrorType: AdapterErrorType, errorCode: Int, errorMessage: String?) =
        println("$ad -> onAdLoadFailed($adapterErrorType, $errorCode, $errorMessage)")
    override fun onAdOpened() = println("$ad -> onAdOpened()")
    override fun onAdShowFailed(errorCode: Int, errorMessage: String?) = println("$ad -> onAdShowFailed($errorCode, $errorMessage)")
    override fun onAdClicked() = println("$ad -> onAdClicked()")
    override fun onAdClosed() = println("$ad -> onAdClosed()")
    override fun onAdRewarded() = println("$ad -> onAdRewarded()")
}

/** Drives a BidMachine interstitial and a rewarded stand-in ad through the project's listeners. */
fun main() {
    val interstitial = ba.a_2(BidMachineInterstitialListener(PrintingListener("interstitial")))
    // A load with no auction result comes first, before any load that carries one.
    interstitial.load(null)
    interstitial.load(AuctionResult("creative-1"))
    interstitial.show()
    interstitial.click()
    interstitial.close(true)
    // A second load after close is left to expire without being shown.
    interstitial.load(AuctionResult("creative-2"))
    interstitial.expire()

    val rewarded = ae.a_2(BidMachineRewardedListener(PrintingListener("rewarded")))
    rewarded.load(null)
    rewarded.load(AuctionResult("creative-3"))
    rewarded.show()
    rewarded.click()
    rewarded.close(true)
    // An AuctionResult holding null, unlike the named values of the earlier loads.
    rewarded.load(AuctionResult(null))
    rewarded.expire()
}
