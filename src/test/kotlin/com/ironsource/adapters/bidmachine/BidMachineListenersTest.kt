/*
 * Drives the interstitial and rewarded listeners through load, show, click, close and expire, and
 * checks which calls reach the listener side, which Recorder logs as strings in call order. It
 * also checks how BidMachineAdapter.getLoadErrorType sorts load errors. Each test builds its own
 * Recorders, so a list holds only that test's calls.
 */
package com.ironsource.adapters.bidmachine

import com.ironsource.adapters.bidmachine.interstitial.BidMachineInterstitialListener
import com.ironsource.adapters.bidmachine.rewarded.BidMachineRewardedListener
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL
import org.junit.Assert.assertEquals
import org.junit.Test
import we.AuctionResult

class BidMachineListenersTest {

    /** ironSource's side: records each call it gets. */
    private class Recorder : InterstitialAdListener, RewardedVideoAdListener {
        val calls = mutableListOf<String>()
        override fun onAdLoadSuccess() { calls += "loaded" }
        /**
         * extraData prints in Map form, so a load with creative id c1 is logged as "loaded
         * {creativeId=c1}".
         */
        override fun onAdLoadSuccess(extraData: Map<String, Any>) { calls += "loaded $extraData" }
        override fun onAdLoadFailed(adapterErrorType: AdapterErrorType, errorCode: Int, errorMessage: String?) {
            calls += "loadFailed $adapterErrorType $errorCode $errorMessage"
        }
        override fun onAdOpened() { calls += "opened" }
        override fun onAdShowFailed(errorCode: Int, errorMessage: String?) { calls += "showFailed $errorCode $errorMessage" }
        override fun onAdClicked() { calls += "clicked" }
        override fun onAdClosed() { calls += "closed" }
        override fun onAdRewarded() { calls += "rewarded" }
    }

    @Test
    fun interstitialListenerReportsTheAdsEvents() {
        val recorder = Recorder()
        val ad = ba.a_2(BidMachineInterstitialListener(recorder))
        ad.load(AuctionResult("c1"))
        ad.show()
        ad.click()
        // close(false) on the interstitial logs only "closed", with no reward call.
        ad.close(false)
        ad.load(AuctionResult("c2"))
        // Expiry of the loaded interstitial reports nothing by itself; the next show then fails
        // with 104 "Ad is not loaded".
        ad.expire()
        ad.show()
        assertEquals(
            listOf("loaded {creativeId=c1}", "opened", "clicked", "closed", "loaded {creativeId=c2}",
                "showFailed 104 Ad is not loaded"),
            recorder.calls,
        )
    }

    @Test
    fun rewardedListenerReportsTheAdsEventsAndTheReward() {
        val recorder = Recorder()
        val ad = ae.a_2(BidMachineRewardedListener(recorder))
        ad.load(AuctionResult("c1"))
        ad.show()
        ad.click()
        // close(true) on the rewarded ad reports "rewarded" before "closed".
        ad.close(true)
        assertEquals(listOf("loaded {creativeId=c1}", "opened", "clicked", "rewarded", "closed"), recorder.calls)
    }

    @Test
    fun anEmptyCreativeIdIsNotPassed() {
        val interstitial = Recorder()
        val rewarded = Recorder()
        ba.a_2(BidMachineInterstitialListener(interstitial)).load(AuctionResult(""))
        ae.a_2(BidMachineRewardedListener(rewarded)).load(AuctionResult(""))
        // With an empty creative id, both listeners report the load through the no-argument
        // onAdLoadSuccess, so no extraData map is passed.
        val expected = listOf("loaded")
        assertEquals(expected, interstitial.calls)
        assertEquals(expected, rewarded.calls)
    }

    @Test
    fun noFillMapsToNoFillAndAnyOtherErrorToInternal() {
        // we.a_2 with 103 maps to ADAPTER_ERROR_TYPE_NO_FILL, while 104 maps to
        // ADAPTER_ERROR_TYPE_INTERNAL.
        assertEquals(ADAPTER_ERROR_TYPE_NO_FILL, BidMachineAdapter.getLoadErrorType(we.a_2(103, null)))
        assertEquals(ADAPTER_ERROR_TYPE_INTERNAL, BidMachineAdapter.getLoadErrorType(we.a_2(104, null)))

        val interstitial = Recorder()
        val rewarded = Recorder()
        // Both listeners report a load with a null AuctionResult as the same failure: NO_FILL,
        // 103, "No fill".
        ba.a_2(BidMachineInterstitialListener(interstitial)).load(null)
        ae.a_2(BidMachineRewardedListener(rewarded)).load(null)
        val expected = listOf("loadFailed ADAPTER_ERROR_TYPE_NO_FILL 103 No fill")
        assertEquals(expected, interstitial.calls)
        assertEquals(expected, rewarded.calls)
    }

    @Test
    fun expiredRewardedAdIsReportedAsAnInternalLoadFailure() {
        val recorder = Recorder()
        val ad = ae.a_2(BidMachineRewardedListener(recorder))
        ad.load(AuctionResult("c1"))
        // An expired rewarded ad, unlike the interstitial, reports a load failure right after its
        // earlier success: INTERNAL, 1001, "Ad expired".
        ad.expire()
        assertEquals(listOf("loaded {creativeId=c1}", "loadFailed ADAPTER_ERROR_TYPE_INTERNAL 1001 Ad expired"), recorder.calls)
    }
}
