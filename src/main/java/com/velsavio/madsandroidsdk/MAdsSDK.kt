/*
 * Serves as the ad SDK's single entry point. initialize stores the activity as the shared context,
 * reports the start when events are enabled, loads the remote configuration and, on success,
 * starts the mediation manager. The handler getters share one cache of ad handlers keyed by
 * format, all built over the same mediation manager object. The privacy, history, test suite and
 * secondary-network calls are thin delegations, and most build a new helper on each call.
 */
package com.velsavio.madsandroidsdk

import android.app.Activity
import android.content.Context
import com.velsavio.madsandroidsdk.base.AdFormat
import com.velsavio.madsandroidsdk.base.AdHandler
import com.velsavio.madsandroidsdk.base.BannerAdHandler
import com.velsavio.madsandroidsdk.base.interfaces.IBaseAdHandler
import com.velsavio.madsandroidsdk.base.interfaces.IBaseBannerAdHandler
import com.velsavio.madsandroidsdk.base.listener.IMediationAdBannerEventListener
import com.velsavio.madsandroidsdk.base.listener.IMediationAdEventListener
import com.velsavio.madsandroidsdk.base.listener.IMediationAdRewardedVideoEventListener
import com.velsavio.madsandroidsdk.base.listener.InitializationFailure
import com.velsavio.madsandroidsdk.config.LiveOpsConfigLoader
import com.velsavio.madsandroidsdk.events.helper.EventsHelper
import com.velsavio.madsandroidsdk.events.helper.TechInitReporter
import com.velsavio.madsandroidsdk.mediations.ironsource.IronSourceMediationManager
import com.velsavio.madsandroidsdk.mediations.ironsource.IronSourcePrivacyPolicy
import com.velsavio.madsandroidsdk.mediations.ironsource.IronSourceTestSuiteLauncher
import com.velsavio.madsandroidsdk.mediations.ironsource.amazon.IronSourceAmazonManager
import com.velsavio.madsandroidsdk.parameters.Segmentation
import com.velsavio.madsandroidsdk.privacy.DataProtectionPolicy
import com.velsavio.madsandroidsdk.privacy.DataProtectionPolicyHandler
import com.velsavio.madsandroidsdk.privacy.networkdeletion.NetworkDeletionApiClient
import com.velsavio.madsandroidsdk.privacy.networkdeletion.RegisterHistoryRequest
import com.velsavio.madsandroidsdk.utils.MediationUtils

/**
 * The SDK's entry: initialize first, then take one ad handler per format.
 */
object MAdsSDK {
    /**
     * One loader for the object's whole lifetime, shared by every initialize call.
     */
    private val configLoader = LiveOpsConfigLoader()
    /**
     * Guarded by synchronizing on the map itself in getAdHandler.
     */
    private val adHandlers = HashMap<AdFormat, AdHandler>()

    /**
     * Loads the LiveOps configuration for [madsKey], then starts the mediation with it. Exactly one
     * of the two callbacks is called.
     */
    fun initialize(
        activity: Activity,
        madsKey: String,
        segmentation: Segmentation?,
        onInitialized: () -> Unit,
        onFailedToInitialize: (InitializationFailure) -> Unit
    ) {
        // Stored before the config load, so code reading the shared context sees this activity;
        // the reference to the activity is held from then on.
        MediationUtils.context = activity
        // The start-up report is sent only when event reporting is enabled.
        if (EventsHelper.isEnabled()) {
            TechInitReporter().report()
        }
        // On success the mediation manager starts and receives both callbacks. A load failure goes
        // straight to onFailedToInitialize.
        configLoader.load(madsKey, segmentation, {
            IronSourceMediationManager.initialize(activity, onInitialized, onFailedToInitialize)
        }, onFailedToInitialize)
    }

    /**
     * The cast holds because getAdHandler builds a BannerAdHandler for both Banner and MREC.
     */
    fun getBannerAdHandler(listener: IMediationAdBannerEventListener): IBaseBannerAdHandler? =
        getAdHandler(AdFormat.Banner, listener) as BannerAdHandler

    fun getInterstitialAdHandler(listener: IMediationAdEventListener): IBaseAdHandler? =
        getAdHandler(AdFormat.Interstitial, listener)

    /**
     * The rewarded listener is stored as the general event listener type that the handler keeps.
     */
    fun getRewardedVideoAdHandler(listener: IMediationAdRewardedVideoEventListener): IBaseAdHandler? =
        getAdHandler(AdFormat.RewardedVideo, listener)

    fun getMRECAdHandler(listener: IMediationAdBannerEventListener): IBaseBannerAdHandler? =
        getAdHandler(AdFormat.MREC, listener) as BannerAdHandler

    // one handler per format for the life of the process; the latest listener receives its events
    private fun getAdHandler(adFormat: AdFormat, listener: IMediationAdEventListener): AdHandler =
        synchronized(adHandlers) {
            // A handler is created on the first request for its format and reused afterwards.
            adHandlers.getOrPut(adFormat) {
                if (adFormat == AdFormat.Banner || adFormat == AdFormat.MREC) {
                    // Banner and MREC share the banner handler type; Interstitial and
                    // RewardedVideo get the plain handler.
                    BannerAdHandler(adFormat, IronSourceMediationManager)
                } else {
                    AdHandler(adFormat, IronSourceMediationManager)
                }
            }.also { it.listener = listener }
        }

    fun setChildrenPrivacyProtection(childrenPrivacyProtection: Boolean, dataProtection: DataProtectionPolicy) =
        IronSourcePrivacyPolicy.applyChildPrivacyMetaData(childrenPrivacyProtection, dataProtection)

    /**
     * Builds a new policy handler on each call, over the shared mediation manager.
     */
    fun setDoNotSell(optOut: Boolean) =
        DataProtectionPolicyHandler(IronSourceMediationManager).setDoNotSellDataPolicyConsent(optOut)

    /**
     * Suspends until the network call returns, using a new client on each call.
     */
    suspend fun registerNetworkHistory(request: RegisterHistoryRequest) = NetworkDeletionApiClient().registerHistory(request)

    /**
     * Builds a new launcher on each call.
     */
    fun launchTestSuite() = IronSourceTestSuiteLauncher().launch()

    /**
     * Builds a new manager on each call and passes the four settings through unchanged.
     */
    fun initializeAmazon(context: Context, amazonKey: String, debugLogs: Boolean, testMode: Boolean) =
        IronSourceAmazonManager().initialize(context, amazonKey, debugLogs, testMode)
}
