/*
 * Wraps a LevelPlayInterstitialAd for the SDK's interstitial base class. mediationLoadAd creates
 * one LevelPlay instance the first time it runs, then attaches the listener and loads. Readiness
 * and showing both go through that instance. mediationDestroyAd detaches the listener and drops
 * the instance, so the next load creates a new one. The listener's callbacks and onImpressionData
 * feed the base-class events, and onAdInfoChanged keeps currentLoadedAdInfo up to date for show
 * failures.
 */
package com.velsavio.madsandroidsdk.mediations.ironsource

import android.app.Activity
import android.content.Context

import com.velsavio.madsandroidsdk.base.AMediationAdInterstitial
import com.velsavio.madsandroidsdk.base.MediationAdInfo
import com.velsavio.madsandroidsdk.base.listener.IMediationAdEventListener
import com.velsavio.madsandroidsdk.base.manager.AMediationManager
import com.velsavio.madsandroidsdk.parameters.AAdLoadParameters
import com.velsavio.madsandroidsdk.parameters.AdShowParameters
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd

internal class IronSourceInterstitialAd(adUnitId: String, adEventListener: IMediationAdEventListener):
    AMediationAdInterstitial(adUnitId, adEventListener), IronSourceAd {

    override val mediationManager: AMediationManager = IronSourceMediationManager
    override val adType = "interstitial"
    private val listener: IronSourceInterstitialListener = IronSourceInterstitialListener(this)
    private var interstitialAd: LevelPlayInterstitialAd? = null

    override fun isMediationAdReady(): Boolean {
        // Reports false when nothing has been created yet or after destroy.
        return interstitialAd?.isAdReady ?: false
    }

    override suspend fun mediationDestroyAd() {
        // Only detaches the listener and drops the reference; no destroy call is made on the
        // LevelPlay object.
        interstitialAd?.apply {
            setListener(null)
            interstitialAd = null
        }
    }

    override suspend fun mediationLoadAd(
        context: Context,
        parameters: AAdLoadParameters
    ) {
        // The same instance is reused for every load until mediationDestroyAd clears it.
        val interstitialAd = this.interstitialAd ?: LevelPlayInterstitialAd(this.adUnitId).also {
            this.interstitialAd = it
        }
        interstitialAd.setListener(listener)
        interstitialAd.loadAd()
    }

    override suspend fun mediationShowAd(
        activity: Activity,
        parameters: AdShowParameters
    ) {
        val interstitialAd = this.interstitialAd
        if (interstitialAd == null) {
            // Reports the failure through the normal event path, using the last loaded ad info and
            // the entry point, instead of throwing.
            onAdShowFailed(this.currentLoadedAdInfo, " The ad is not ready to be displayed", parameters.entryPointId)
            return
        }

        // An empty entry point selects the showAd overload that takes no placement.
        if (parameters.entryPointId.isNotEmpty()) {
            interstitialAd.showAd(activity, parameters.entryPointId)
        } else {
            interstitialAd.showAd(activity)
        }
    }

    override fun onImpressionData(
        impressionData: LevelPlayImpressionData
    ) {
        val adInfo = MediationAdInfo(
            mediationAd = this,
            adNetwork = impressionData.adNetwork,
            mediationAdUnitName = impressionData.mediationAdUnitName
        )
        // A missing revenue value becomes 0.0, and it is reported in USD just as for banners.
        val revenue = impressionData.revenue ?: 0.0

        onAdImpressionRegistered(adInfo, "USD", revenue)
    }
}
