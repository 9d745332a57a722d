/*
 * Starts LevelPlay with this object as its impression listener, builds the LevelPlay ad for each
 * format and unit id, and indexes the ad by that id. Each impression is routed by its unit id to
 * the indexed ad. When none matches, a warning is logged and, if events are on, an impression-lost
 * event is sent. createAd must therefore run for a unit before that unit's impressions can reach
 * an ad.
 */
package com.velsavio.madsandroidsdk.mediations.ironsource

import android.content.Context
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayInitRequest
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import com.velsavio.madsandroidsdk.base.AdFormat
import com.velsavio.madsandroidsdk.base.AdHandler
import com.velsavio.madsandroidsdk.base.interfaces.ABaseMediationAd
import com.velsavio.madsandroidsdk.base.manager.AMediationManager
import com.velsavio.madsandroidsdk.config.Configs
import com.velsavio.madsandroidsdk.events.helper.EventsHelper
import com.velsavio.madsandroidsdk.events.helper.ImpressionLostReporter
import com.velsavio.madsandroidsdk.utils.MediationUtils
import com.velsavio.oneringandroid.logger.LogLevel
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/**
 * LevelPlay as the SDK's mediation: initialised with the config's app key, creates the ads of each format and
 * hands LevelPlay's impression data to the ad of its ad unit.
 */
internal object IronSourceMediationManager : AMediationManager(), LevelPlayImpressionDataListener {
    override val mediation = "IronSource"
    /**
     * A second ad created for the same unit id replaces the first, so later impressions of that
     * unit reach only the newest ad.
     */
    private val adsByAdUnitId = ConcurrentHashMap<String, IronSourceAd>()

    override fun mediationInitialize(context: Context) {
        // Without a loaded config the key falls back to an empty string.
        val appKey = Configs.config?.ironSourceAppKey ?: ""
        LevelPlay.addImpressionDataListener(this)
        LevelPlay.init(context, LevelPlayInitRequest.Builder(appKey).build(), IronSourceInitListener())
    }

    override fun createAd(adFormat: AdFormat, adUnitId: String, listener: AdHandler): ABaseMediationAd {
        val ad = when (adFormat) {
            AdFormat.Banner -> IronSourceBanner(adUnitId, listener)
            AdFormat.MREC -> IronSourceMrecAd(adUnitId, listener)
            AdFormat.Interstitial -> IronSourceInterstitialAd(adUnitId, listener)
            AdFormat.RewardedVideo -> IronSourceRewardedVideoAd(adUnitId, listener)
        }
        adsByAdUnitId[adUnitId] = ad
        return ad
    }

    override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
        // A missing unit id in the data is handled like an unknown one.
        val ad = impressionData.mediationAdUnitId?.let { adsByAdUnitId[it] }
        if (ad != null) {
            ad.onImpressionData(impressionData)
            return
        }
        MediationUtils.log(LogLevel.WARN, "MAds SDK - IronSource - Impression of an Unknown Ad Unit: ${impressionData.mediationAdUnitId}")
        if (EventsHelper.isEnabled()) {
            // Launched on the events scope, so the impression callback returns without waiting for
            // the report.
            EventsHelper.scope.launch {
                ImpressionLostReporter().report()
            }
        }
    }
}
