/*
 * Implements the LevelPlay-backed rewarded video ad. One LevelPlayRewardedAd is created on the
 * first load, reused for later loads and dropped on destroy. Each load attaches the shared
 * adListener, which feeds LevelPlay callbacks back into this class's base event methods. Showing
 * passes reward tokens to LevelPlay as metadata before calling showAd, and impression data is
 * reported as revenue in USD.
 */
package com.velsavio.madsandroidsdk.mediations.ironsource

import android.app.Activity
import android.content.Context
import com.velsavio.madsandroidsdk.base.AMediationAdRewardedVideo
import com.velsavio.madsandroidsdk.base.MediationAdInfo
import com.velsavio.madsandroidsdk.base.listener.IMediationAdRewardedVideoEventListener
import com.velsavio.madsandroidsdk.base.manager.AMediationManager
import com.velsavio.madsandroidsdk.parameters.AAdLoadParameters
import com.velsavio.madsandroidsdk.parameters.AdShowParameters
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd

class IronSourceRewardedVideoAd(adUnitId: String, adEventListener: IMediationAdRewardedVideoEventListener) :
    AMediationAdRewardedVideo(adUnitId, adEventListener), IronSourceAd {

    /**
     * Null before the first load and after destroy; isMediationAdReady and mediationShowAd treat
     * null as not ready.
     */
    var levelPlayRewardedAd: LevelPlayRewardedAd? = null
    override val mediationManager: AMediationManager = IronSourceMediationManager
    override val adType: String = "rewarded_video"
    val adListener: IronSourceRewardedAdListener = IronSourceRewardedAdListener(this)

    override fun isMediationAdReady(): Boolean {
        return levelPlayRewardedAd?.isAdReady() ?: false
    }

    override suspend fun mediationDestroyAd() {
        // Detaching the listener first keeps callbacks from the discarded instance from reaching
        // this ad.
        levelPlayRewardedAd?.setListener(null)
        levelPlayRewardedAd = null
    }

    override suspend fun mediationLoadAd(context: Context, parameters: AAdLoadParameters) {
        if (levelPlayRewardedAd == null) {
            levelPlayRewardedAd = LevelPlayRewardedAd(adUnitId)
        }

        // The listener is set before loadAd so that load callbacks are routed to adListener.
        levelPlayRewardedAd?.setListener(adListener)
        levelPlayRewardedAd?.loadAd()
    }

    override suspend fun mediationShowAd(activity: Activity, parameters: AdShowParameters) {
        if (levelPlayRewardedAd == null) {
            this.onAdShowFailed(currentLoadedAdInfo, " The ad is not ready to be displayed", parameters.entryPointId)
            return
        }

        // Each token entry becomes "key=value", so {user=42} gives ["user=42"]. A null token map
        // sends an empty list, and the metadata is set before showAd.
        val rewardParams = parameters.rewardToken?.map { "${it.key}=${it.value}" } ?: emptyList()
        LevelPlay.setMetaData("LevelPlay_Rewarded_Server_Params", rewardParams)

        if (parameters.entryPointId.isNotEmpty()) {
            levelPlayRewardedAd?.showAd(activity, parameters.entryPointId)
        } else {
            levelPlayRewardedAd?.showAd(activity)
        }
    }

    override fun onImpressionData(impressionData: LevelPlayImpressionData) {
        this.onAdImpressionRegistered(
            MediationAdInfo(
                this,
                impressionData.adNetwork,
                impressionData.mediationAdUnitName
            ),
            "USD",
            impressionData.revenue ?: 0.0
        )
    }
}
