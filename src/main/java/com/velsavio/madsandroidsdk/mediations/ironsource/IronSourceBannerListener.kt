/*
 * Translates LevelPlay banner view callbacks into the owning banner ad's event methods. Each
 * callback wraps the network and ad unit name in a MediationAdInfo. Load failures, except those
 * with code 627, and display failures pass the error through formatError. Left-application events
 * are dropped.
 */
package com.velsavio.madsandroidsdk.mediations.ironsource

import com.velsavio.madsandroidsdk.base.MediationAdInfo
import com.velsavio.madsandroidsdk.utils.MediationUtils
import com.velsavio.oneringandroid.logger.LogLevel
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener

internal class IronSourceBannerListener(private val bannerAd: IronSourceBannerAd) :
    LevelPlayBannerAdViewListener {

    override fun onAdClicked(adInfo: LevelPlayAdInfo) {
        bannerAd.onAdClicked(MediationAdInfo(bannerAd, adInfo.adNetwork, adInfo.adUnitName))
    }

    override fun onAdCollapsed(adInfo: LevelPlayAdInfo) {
        bannerAd.onAdCollapsed(MediationAdInfo(bannerAd, adInfo.adNetwork, adInfo.adUnitName))
    }

    override fun onAdDisplayFailed(adInfo: LevelPlayAdInfo, error: LevelPlayAdError) {
        // Display failures build their info through createMediationAdInfo, while the other
        // callbacks call the constructor directly.
        bannerAd.onAdShowFailed(createMediationAdInfo(bannerAd, adInfo), formatError(error))
    }

    override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
        bannerAd.onAdShown(MediationAdInfo(bannerAd, adInfo.adNetwork, adInfo.adUnitName))
    }

    override fun onAdExpanded(adInfo: LevelPlayAdInfo) {
        bannerAd.onAdExpanded(MediationAdInfo(bannerAd, adInfo.adNetwork, adInfo.adUnitName))
    }

    override fun onAdLeftApplication(adInfo: LevelPlayAdInfo) {
        // not used
    }

    override fun onAdLoadFailed(error: LevelPlayAdError) {
        // A 627 failure is only logged, so neither the ad nor its listener hears about it.
        if (error.errorCode == 627) {
            // error 627 is reported while the ad is still loading, so it is ignored
            MediationUtils.log(
                LogLevel.DEBUG,
                "${bannerAd.adFormat} - IronSource - Ignoring Load Failed callback while it is still loading - Error Code: ${error.errorCode} - Error: ${error.errorMessage}"
            )
        } else {
            // A load failure carries no LevelPlayAdInfo, so the reported info names only the ad
            // itself.
            bannerAd.onAdLoadFailed(MediationAdInfo(bannerAd), formatError(error))
        }
    }

    override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
        bannerAd.onAdLoaded(MediationAdInfo(bannerAd, adInfo.adNetwork, adInfo.adUnitName))
    }
}
