package ba

// Stand-in for the BidMachine SDK's interstitial listener (InterstitialListener, shipped renamed as ba.c_2):
// the SDK calls it with the ad's events.
interface c_2 {
    fun onAdLoaded(interstitialAd: a_2)
    fun onAdLoadFailed(interstitialAd: a_2, error: we.a_2)
    fun onAdImpression(interstitialAd: a_2)
    fun onAdShowFailed(interstitialAd: a_2, error: we.a_2)
    fun onAdClicked(interstitialAd: a_2)
    fun onAdClosed(interstitialAd: a_2, finished: Boolean)
    fun onAdExpired(interstitialAd: a_2)
}
