// Stand-in for the LevelPlay mediation SDK (com.unity3d.mediation.interstitial): an interstitial ad.
package com.unity3d.mediation.interstitial

import com.unity3d.mediation.FullscreenAd
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo

interface LevelPlayInterstitialAdListener {
    fun onAdLoaded(adInfo: LevelPlayAdInfo)
    fun onAdLoadFailed(error: LevelPlayAdError)
    fun onAdDisplayed(adInfo: LevelPlayAdInfo)
    fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo)
    fun onAdClicked(adInfo: LevelPlayAdInfo)
    fun onAdClosed(adInfo: LevelPlayAdInfo)
    fun onAdInfoChanged(adInfo: LevelPlayAdInfo)
}

/**
 * onAdClicked and onAdInfoChanged are never called here, while the real ad reports clicks and info
 * updates.
 */
class LevelPlayInterstitialAd(adUnitId: String) : FullscreenAd(adUnitId) {
    private var listener: LevelPlayInterstitialAdListener? = null

    val isAdReady: Boolean get() = ready

    fun setListener(listener: LevelPlayInterstitialAdListener?) {
        this.listener = listener
    }

    override fun loaded(info: LevelPlayAdInfo) { listener?.onAdLoaded(info) }
    override fun loadFailed(error: LevelPlayAdError) { listener?.onAdLoadFailed(error) }
    override fun displayed(info: LevelPlayAdInfo) { listener?.onAdDisplayed(info) }
    override fun displayFailed(error: LevelPlayAdError, info: LevelPlayAdInfo) { listener?.onAdDisplayFailed(error, info) }
    override fun closed(info: LevelPlayAdInfo) { listener?.onAdClosed(info) }
}
