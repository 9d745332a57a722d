// Stand-in for the LevelPlay mediation SDK (com.unity3d.mediation.rewarded): a rewarded ad; a show rewards the
// reward of its ad unit before closing.
package com.unity3d.mediation.rewarded

import com.unity3d.mediation.FullscreenAd
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo

class LevelPlayReward(val name: String, val amount: Int)

interface LevelPlayRewardedAdListener {
    fun onAdLoaded(adInfo: LevelPlayAdInfo)
    fun onAdLoadFailed(error: LevelPlayAdError)
    fun onAdDisplayed(adInfo: LevelPlayAdInfo)
    fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo)
    fun onAdClicked(adInfo: LevelPlayAdInfo)
    fun onAdClosed(adInfo: LevelPlayAdInfo)
    fun onAdInfoChanged(adInfo: LevelPlayAdInfo)
    fun onAdRewarded(reward: LevelPlayReward, adInfo: LevelPlayAdInfo)
}

/**
 * onAdClicked and onAdInfoChanged are never called here, unlike the real ad.
 */
class LevelPlayRewardedAd(adUnitId: String) : FullscreenAd(adUnitId) {
    private var listener: LevelPlayRewardedAdListener? = null

    fun isAdReady(): Boolean = ready

    fun setListener(listener: LevelPlayRewardedAdListener?) {
        this.listener = listener
    }

    override fun loaded(info: LevelPlayAdInfo) { listener?.onAdLoaded(info) }
    override fun loadFailed(error: LevelPlayAdError) { listener?.onAdLoadFailed(error) }
    override fun displayed(info: LevelPlayAdInfo) { listener?.onAdDisplayed(info) }
    override fun displayFailed(error: LevelPlayAdError, info: LevelPlayAdInfo) { listener?.onAdDisplayFailed(error, info) }
    override fun beforeClose(info: LevelPlayAdInfo) {
        LevelPlay.servedAdUnits[adUnitId]?.let { listener?.onAdRewarded(it.reward, info) }
    }
    override fun closed(info: LevelPlayAdInfo) { listener?.onAdClosed(info) }
}
