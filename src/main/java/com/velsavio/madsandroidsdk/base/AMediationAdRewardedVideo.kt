/*
 * Base for rewarded-video ads: fixes the format and forwards reward events to the rewarded
 * listener.
 */
package com.velsavio.madsandroidsdk.base

import com.velsavio.madsandroidsdk.base.interfaces.ABaseMediationAd
import com.velsavio.madsandroidsdk.base.listener.IMediationAdRewardedVideoEventListener

abstract class AMediationAdRewardedVideo(adUnitId: String, listener: IMediationAdRewardedVideoEventListener) :
    ABaseMediationAd(adUnitId, listener) {
    override val adFormat: AdFormat = AdFormat.RewardedVideo
    /**
     * Kept at its rewarded type so that onAdRewarded can be called on it.
     */
    private val rewardedEventListener = listener

    fun onAdRewarded(info: MediationAdInfo, reward: Reward) {
        // entryPointId is inherited from the base class and passed along with each reward.
        rewardedEventListener.onAdRewarded(info, reward, entryPointId)
    }
}
