/*
 * Owns every ad of one format and acts for the whole set. The ads are built lazily from the config
 * through the mediation manager. A load fans out to each idle ad, and a show goes to the best
 * ready one. The state flags are ORs over all the ads. Each ad reports back to this handler, which
 * relays its events to the app's listener. Mutating work runs in coroutines launched in
 * MediationUtils.mainScope, and release empties the list so the next load or show rebuilds it from
 * the current config.
 */
package com.velsavio.madsandroidsdk.base

import android.app.Activity
import com.velsavio.madsandroidsdk.base.interfaces.ABaseMediationAd
import com.velsavio.madsandroidsdk.base.interfaces.IBaseAdHandler
import com.velsavio.madsandroidsdk.base.listener.IMediationAdBannerEventListener
import com.velsavio.madsandroidsdk.base.listener.IMediationAdEventListener
import com.velsavio.madsandroidsdk.base.listener.IMediationAdRewardedVideoEventListener
import com.velsavio.madsandroidsdk.base.manager.AMediationManager
import com.velsavio.madsandroidsdk.config.Configs
import com.velsavio.madsandroidsdk.parameters.AAdLoadParameters
import com.velsavio.madsandroidsdk.parameters.AdShowParameters
import com.velsavio.madsandroidsdk.utils.MediationUtils
import com.velsavio.oneringandroid.logger.LogLevel
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The ads of one format, one per ad unit of the format in the config. A load loads every ad unit that is not
 * loading or ready; a show shows the ready ad of the highest value. Their events go on to [listener].
 */
internal open class AdHandler(val adFormat: AdFormat, private val mediationManager: AMediationManager) :
    IBaseAdHandler, IMediationAdRewardedVideoEventListener, IMediationAdBannerEventListener {

    /**
     * Null drops every event; rewarded, expand and collapse events are also dropped unless the
     * listener implements their interface.
     */
    var listener: IMediationAdEventListener? = null
    /**
     * Copy-on-write, so the state getters can iterate a snapshot while a launched coroutine adds
     * or clears ads.
     */
    protected val ads = CopyOnWriteArrayList<ABaseMediationAd>()

    /**
     * Value of the best ready ad, or 0.0 when none is ready; for example, ready values 2.0 and 6.0
     * give 6.0.
     */
    override val bestAdValue: Double get() = ads.filter { it.isReady }.maxOfOrNull { it.value } ?: 0.0
    override val isLoading: Boolean get() = ads.any { it.isLoading }
    override val isReady: Boolean get() = ads.any { it.isReady }
    override val isShowing: Boolean get() = ads.any { it.isShowing }

    override fun loadAd(parameters: AAdLoadParameters) {
        MediationUtils.mainScope.launch {
            // Without a context the whole load is skipped with no event.
            val context = MediationUtils.context ?: return@launch
            if (ads.isEmpty()) createAds()
            // Skipping ads that are already loading or ready keeps a repeated call from restarting
            // an in-flight request or throwing away a loaded ad.
            ads.filter { !it.isLoading && !it.isReady }.forEach { it.loadAd(context, parameters) }
        }
    }

    override fun showAd(parameters: AdShowParameters) {
        MediationUtils.mainScope.launch {
            // Showing needs the context to be an Activity; with any other context nothing happens
            // and no event is sent.
            val activity = MediationUtils.context as? Activity ?: return@launch
            if (ads.isEmpty()) createAds()
            // With no ready ad the first ad is still handed the show, and the outcome is left to
            // that ad; an empty list even after createAds ends the show with no event.
            val ad = ads.filter { it.isReady }.maxByOrNull { it.value } ?: ads.firstOrNull() ?: return@launch
            ad.showAd(activity, parameters)
        }
    }

    override fun release() {
        MediationUtils.mainScope.launch {
            ads.forEach { it.destroyAd() }
            ads.clear()
        }
    }

    // the post-bid ad unit is worth its percentage more than the best standard ad unit
    private fun createAds() {
        val format = Configs.getAdUnitFormat(adFormat)
        val standardAdUnits = format?.standardAdUnits.orEmpty()
        standardAdUnits.forEach { adUnit ->
            ads += mediationManager.createAd(adFormat, adUnit.adUnitId, this).apply { value = adUnit.value }
        }
        format?.postBidAdUnit?.let { adUnit ->
            ads += mediationManager.createAd(adFormat, adUnit.adUnitId, this).apply {
                postBidPercentage = adUnit.percentage
                // Worked example: standard values 2.0 and 5.0 with percentage 20 give 5.0 * (1 +
                // 0.2) = 6.0; with no standard units the value is 0.0.
                value = (standardAdUnits.maxOfOrNull { it.value } ?: 0.0) * (1 + adUnit.percentage / 100)
            }
        }
        // An empty list stays empty, so every later load or show calls createAds again and reads
        // the config anew.
        if (ads.isEmpty()) {
            MediationUtils.log(LogLevel.ERROR, "MAds SDK - $adFormat - No ad units in the configuration \u274c")
        }
    }

    override fun onAdLoaded(adInfo: MediationAdInfo) {
        listener?.onAdLoaded(adInfo)
    }

    override fun onAdLoadFailed(adInfo: MediationAdInfo, error: String) {
        listener?.onAdLoadFailed(adInfo, error)
    }

    override fun onAdShown(adInfo: MediationAdInfo, entryPointId: String) {
        listener?.onAdShown(adInfo, entryPointId)
    }

    override fun onAdShowFailed(adInfo: MediationAdInfo, error: String, entryPointId: String) {
        listener?.onAdShowFailed(adInfo, error, entryPointId)
    }

    override fun onAdClicked(adInfo: MediationAdInfo, entryPointId: String) {
        listener?.onAdClicked(adInfo, entryPointId)
    }

    override fun onAdDismissed(adInfo: MediationAdInfo, entryPointId: String) {
        listener?.onAdDismissed(adInfo, entryPointId)
    }

    override fun onAdImpressionRegistered(adInfo: MediationAdInfo, impressionData: ImpressionData, entryPointId: String) {
        listener?.onAdImpressionRegistered(adInfo, impressionData, entryPointId)
    }

    override fun onAdRewarded(adInfo: MediationAdInfo, reward: Reward, entryPointId: String) {
        (listener as? IMediationAdRewardedVideoEventListener)?.onAdRewarded(adInfo, reward, entryPointId)
    }

    override fun onAdExpanded(adInfo: MediationAdInfo, entryPointId: String) {
        (listener as? IMediationAdBannerEventListener)?.onAdExpanded(adInfo, entryPointId)
    }

    override fun onAdCollapsed(adInfo: MediationAdInfo, entryPointId: String) {
        (listener as? IMediationAdBannerEventListener)?.onAdCollapsed(adInfo, entryPointId)
    }
}
