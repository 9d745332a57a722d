/*
 * Relays LevelPlay rewarded-ad callbacks to one IronSourceRewardedVideoAd, turning each
 * LevelPlayAdInfo into a MediationAdInfo and each error into the "code - message" text from
 * formatError. Load, display, click, close and reward callbacks become calls on the ad. Info
 * changes only update its stored currentLoadedAdInfo. One load-failure code is filtered out before
 * it reaches the ad.
 */
package com.velsavio.madsandroidsdk.mediations.ironsource

import com.velsavio.madsandroidsdk.base.MediationAdInfo
import com.velsavio.madsandroidsdk.base.Reward
import com.velsavio.madsandroidsdk.utils.MediationUtils
import com.velsavio.oneringandroid.logger.LogLevel
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.rewarded.LevelPlayReward
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener

class IronSourceRewardedAdListener(private val rewardedAd: IronSourceRewardedVideoAd) : LevelPlayRewardedAdListener {

    override fun onAdLoadFailed(error: LevelPlayAdError) {
        // Code 627 is only logged at debug level and returns early, so the ad never sees a load
        // failure for it.
        if (error.errorCode == 627) {
            MediationUtils.log(
                LogLevel.DEBUG,
                rewardedAd.adFormat.toString() + " - IronSource - Ignoring Load Failed callback while it is still " +
                        "loading - Error Code: ${error.errorCode} - Error: ${error.errorMessage}"
            )
            return
        }

        // The load-failure callback carries no ad info, so only the ad itself is wrapped, with no
        // network or unit name.
        rewardedAd.onAdLoadFailed(MediationAdInfo(rewardedAd), formatError(error))
    }

    override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
        rewardedAd.onAdShowFailed(createMediationAdInfo(rewardedAd, adInfo), formatError(error))
    }

    override fun onAdClicked(adInfo: LevelPlayAdInfo) {
        rewardedAd.onAdClicked(MediationAdInfo(rewardedAd, adInfo.adNetwork, adInfo.adUnitName))
    }

    override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {
        // No event is raised here; this stored info is what mediationShowAd reports if showing
        // later fails.
        rewardedAd.currentLoadedAdInfo = MediationAdInfo(rewardedAd, adInfo.adNetwork, adInfo.adUnitName)
    }

    override fun onAdClosed(adInfo: LevelPlayAdInfo) {
        rewardedAd.onAdDismissed(MediationAdInfo(rewardedAd, adInfo.adNetwork, adInfo.adUnitName))
    }

    override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
        rewardedAd.onAdShown(MediationAdInfo(rewardedAd, adInfo.adNetwork, adInfo.adUnitName))
    }

    override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
        rewardedAd.onAdLoaded(MediationAdInfo(rewardedAd, adInfo.adNetwork, adInfo.adUnitName))
    }

    override fun onAdRewarded(reward: LevelPlayReward, adInfo: LevelPlayAdInfo) {
        rewardedAd.onAdRewarded(
            MediationAdInfo(rewardedAd, adInfo.adNetwork, adInfo.adUnitName),
            Reward(reward.name, reward.amount)
        )
    }
}
