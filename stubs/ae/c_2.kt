package ae

// Stand-in for the BidMachine SDK's rewarded listener (RewardedListener, shipped renamed as ae.c_2):
// the SDK calls it with the ad's events, the reward included.
interface c_2 {
    fun onAdLoaded(ad: a_2)
    fun onAdLoadFailed(ad: a_2, error: we.a_2)
    fun onAdImpression(ad: a_2)
    fun onAdShowFailed(ad: a_2, error: we.a_2)
    fun onAdClicked(ad: a_2)
    fun onAdClosed(ad: a_2, finished: Boolean)
    fun onAdExpired(ad: a_2)
    fun onAdRewarded(ad: a_2)
}
