package ba

import we.AuctionResult

// Stand-in for the BidMachine SDK's interstitial ad (InterstitialAd, shipped renamed as ba.a_2). It does the
// SDK's part plainly: each call answers through the listener, as the SDK would when its auction, the
// user or the ad's lifetime acts.
class a_2(private val listener: c_2) {

    /** What the last load was filled with; null before a fill and after expiry. */
    var auctionResult: AuctionResult? = null
        private set

    /** Loads with what the auction gave: a result fills the ad, null is a no-fill. */
    fun load(result: AuctionResult?) {
        auctionResult = result
        if (result != null) listener.onAdLoaded(this)
        else listener.onAdLoadFailed(this, we.a_2(we.a_2.NO_FILL, "No fill"))
    }

    /** Shows a loaded ad (its impression); an ad that is not loaded fails to show. */
    fun show() {
        if (auctionResult != null) listener.onAdImpression(this)
        else listener.onAdShowFailed(this, we.a_2(we.a_2.AD_NOT_READY, "Ad is not loaded"))
    }

    /** The user clicks the ad. */
    fun click() = listener.onAdClicked(this)

    /** The user closes the ad; [finished] tells whether it ran to its end. */
    fun close(finished: Boolean) {
        auctionResult = null
        listener.onAdClosed(this, finished)
    }

    /** The loaded ad outlives its lifetime and can no longer be shown. */
    fun expire() {
        auctionResult = null
        listener.onAdExpired(this)
    }
}
