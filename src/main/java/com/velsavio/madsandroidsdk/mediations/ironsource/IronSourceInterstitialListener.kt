/*
 * Forwards LevelPlay interstitial callbacks to the owning interstitial ad. Each callback wraps the
 * network and ad unit name in a MediationAdInfo. Close events map to dismissal. Info changes
 * update the ad's currentLoadedAdInfo, which the ad uses when a show is attempted without an
 * instance. Load failures with code 627 are only logged, and other errors pass through
 * formatError.
 */
package com.velsavio.madsandroidsdk.mediations.ironsource

import com.velsavio.madsandroidsdk.base.MediationAdInfo
import com.velsavio.madsandroidsdk.utils.MediationUtils
import com.velsavio.oneringandroid.logger.LogLevel
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener

internal class IronSourceInterstitialListener(private val interstitialAd: IronSourceInterstitialAd) :
    LevelPlayInterstitialAdListener {

    override fun onAdClicked(adInfo: LevelPlayAdInfo) {
        interstitialAd.onAdClicked(MediationAdInfo(interstitialAd, adInfo.adNetwork, adInfo.adUnitName))
    }

    override fun onAdClosed(adInfo: LevelPlayAdInfo) {
        // LevelPlay's close event is reported to the base class as a dismissal.
        interstitialAd.onAdDismissed(MediationAdInfo(interstitialAd, adInfo.adNetwork, adInfo.adUnitName))
    }

    override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
        interstitialAd.onAdShowFailed(createMediationAdInfo(interstitialAd, adInfo), formatError(error))
    }

    override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
        interstitialAd.onAdShown(MediationAdInfo(interstitialAd, adInfo.adNetwork, adInfo.adUnitName))
    }

    override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {
        // The callback only updates currentLoadedAdInfo and raises no event.
        interstitialAd.currentLoadedAdInfo = MediationAdInfo(interstitialAd, adInfo.adNetwork, adInfo.adUnitName)
    }

    override fun onAdLoadFailed(error: LevelPlayAdError) {
        if (error.errorCode == 627) {
            // error 627 is reported while the ad is still loading, so it is ignored
            MediationUtils.log(
                LogLevel.DEBUG,
                "${interstitialAd.adFormat} - IronSource - Ignoring Load Failed callback while it is still loading - Error Code: ${error.errorCode} - Error: ${error.errorMessage}"
            )
        } else {
            // No LevelPlayAdInfo exists on a load failure, so the info names only the ad.
            interstitialAd.onAdLoadFailed(MediationAdInfo(interstitialAd), formatError(error))
        }
    }

    override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
        interstitialAd.onAdLoaded(MediationAdInfo(interstitialAd, adInfo.adNetwork, adInfo.adUnitName))
    }
}
