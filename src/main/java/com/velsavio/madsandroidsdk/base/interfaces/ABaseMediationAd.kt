/*
 * Base of every mediation ad: the SDK calls loadAd, showAd and destroyAd, and subclasses run them
 * on their network and answer through the on* callbacks. Those callbacks move the loading, loaded
 * and showing flags. They also send reporting events when events are enabled. Finally they forward
 * to the listener, tagged with the entry point of the last show.
 */
package com.velsavio.madsandroidsdk.base.interfaces

import android.app.Activity
import android.content.Context
import com.velsavio.madsandroidsdk.base.AdFormat
import com.velsavio.madsandroidsdk.base.ImpressionData
import com.velsavio.madsandroidsdk.base.MediationAdInfo
import com.velsavio.madsandroidsdk.base.listener.IMediationAdEventListener
import com.velsavio.madsandroidsdk.base.manager.AMediationManager
import com.velsavio.madsandroidsdk.events.helper.EventsHelper
import com.velsavio.madsandroidsdk.events.helper.LoadFailureReporter
import com.velsavio.madsandroidsdk.events.helper.LoadStartReporter
import com.velsavio.madsandroidsdk.events.helper.LoadSuccessReporter
import com.velsavio.madsandroidsdk.events.helper.ShowFailureReporter
import com.velsavio.madsandroidsdk.events.helper.ShowSuccessReporter
import com.velsavio.madsandroidsdk.parameters.AAdLoadParameters
import com.velsavio.madsandroidsdk.parameters.AdShowParameters
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * One ad unit of one format: keeps its loading/ready/showing state and passes its mediation's callbacks on to
 * the listener, with the entry point of the current show.
 */
abstract class ABaseMediationAd(val adUnitId: String, private val eventListener: IMediationAdEventListener?) {
    abstract val mediationManager: AMediationManager
    abstract val adType: String
    abstract val adFormat: AdFormat

    /** The value of one impression of this ad unit, from the config. */
    var value: Double = 0.0
    /**
     * Set by AdHandler.createAds for the post-bid ad unit and null otherwise; MediationAdInfo
     * copies it.
     */
    var postBidPercentage: Double? = null
    /**
     * A fresh UUID per loadAd ties the start, success and failure events of one load attempt
     * together; it is empty before the first load.
     */
    var requestId: String = ""
        private set
    /**
     * Set by each showAd and attached to every later show, click, dismiss and impression event
     * until the next show.
     */
    var entryPointId: String = ""
        private set
    @Volatile var isLoading = false
        private set
    @Volatile var isShowing = false
        private set
    @Volatile private var isLoaded = false
    /**
     * Replaced on each successful load; before that it is an info with empty network fields.
     */
    var currentLoadedAdInfo: MediationAdInfo = MediationAdInfo(this)

    /**
     * Both the load callback and the network's own check must agree, so an ad the network has
     * dropped after loading is not ready.
     */
    val isReady: Boolean get() = isLoaded && isMediationAdReady()

    abstract fun isMediationAdReady(): Boolean
    abstract suspend fun mediationLoadAd(context: Context, parameters: AAdLoadParameters)
    abstract suspend fun mediationShowAd(activity: Activity, parameters: AdShowParameters)
    abstract suspend fun mediationDestroyAd()

    suspend fun loadAd(context: Context, parameters: AAdLoadParameters) {
        // The flags are set before mediationLoadAd, so a callback that fires during that call is
        // not overwritten afterwards.
        requestId = UUID.randomUUID().toString()
        isLoading = true
        isLoaded = false
        report { LoadStartReporter(this).report() }
        mediationLoadAd(context, parameters)
    }

    suspend fun showAd(activity: Activity, parameters: AdShowParameters) {
        // Recorded first, so callbacks raised during the show already carry this entry point.
        entryPointId = parameters.entryPointId
        mediationShowAd(activity, parameters)
    }

    suspend fun destroyAd() {
        mediationDestroyAd()
        // Cleared after the network teardown, so AdHandler treats the ad as idle and loads it
        // again on its next load.
        isLoading = false
        isLoaded = false
        isShowing = false
    }

    fun onAdLoaded(info: MediationAdInfo) {
        isLoading = false
        isLoaded = true
        currentLoadedAdInfo = info
        report { LoadSuccessReporter(this).report() }
        eventListener?.onAdLoaded(info)
    }

    fun onAdLoadFailed(info: MediationAdInfo, error: String) {
        isLoading = false
        isLoaded = false
        report { LoadFailureReporter(this).report() }
        eventListener?.onAdLoadFailed(info, error)
    }

    fun onAdShown(info: MediationAdInfo) {
        isShowing = true
        report { ShowSuccessReporter(this).report() }
        eventListener?.onAdShown(info, entryPointId)
    }

    /**
     * Callers may pass the show's entry point explicitly; by default the one from the last showAd
     * is used.
     */
    fun onAdShowFailed(info: MediationAdInfo, error: String, entryPointId: String = this.entryPointId) {
        isShowing = false
        report { ShowFailureReporter(this).report() }
        eventListener?.onAdShowFailed(info, error, entryPointId)
    }

    fun onAdClicked(info: MediationAdInfo) {
        eventListener?.onAdClicked(info, entryPointId)
    }

    fun onAdDismissed(info: MediationAdInfo) {
        isShowing = false
        eventListener?.onAdDismissed(info, entryPointId)
    }

    fun onAdImpressionRegistered(info: MediationAdInfo, currency: String, revenue: Double) {
        eventListener?.onAdImpressionRegistered(info, ImpressionData(currency, revenue), entryPointId)
    }

    /**
     * Skipped when events are disabled; otherwise the reporter is launched in EventsHelper.scope,
     * and the ad callback does not wait for it.
     */
    private fun report(reporter: () -> Unit) {
        if (EventsHelper.isEnabled()) {
            EventsHelper.scope.launch { reporter() }
        }
    }
}
