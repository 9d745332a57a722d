/*
 * Exposes static entry points that take an integer ad format id, resolve it to an MAdsSDK ad
 * handler through getAdHandler, and forward load, show, visibility and status calls to that
 * handler. An unknown id makes each method fall back to false, 0.0, an empty array or no action
 * instead of throwing. Ad events come back through one AdEventListener per format, which flattens
 * MediationAdInfo into plain fields and passes them to the single callback stored by
 * setAdEventListener. Until that callback is set, every event is dropped.
 */
package com.velsavio.madsunityplugin

import com.velsavio.madsandroidsdk.MAdsSDK
import com.velsavio.madsandroidsdk.base.AdFormat
import com.velsavio.madsandroidsdk.base.ImpressionData
import com.velsavio.madsandroidsdk.base.MediationAdInfo
import com.velsavio.madsandroidsdk.base.Reward
import com.velsavio.madsandroidsdk.base.interfaces.IBaseAdHandler
import com.velsavio.madsandroidsdk.base.interfaces.IBaseBannerAdHandler
import com.velsavio.madsandroidsdk.base.listener.IMediationAdBannerEventListener
import com.velsavio.madsandroidsdk.base.listener.IMediationAdRewardedVideoEventListener
import com.velsavio.madsandroidsdk.parameters.AdLoadParameters
import com.velsavio.madsandroidsdk.parameters.AdShowParameters
import com.velsavio.madsandroidsdk.parameters.BannerLoadParameters
import com.velsavio.madsandroidsdk.parameters.BannerShowParameters
import com.velsavio.madsandroidsdk.utils.BannerPosition
import com.velsavio.madsandroidsdk.utils.BannerSizeType
import com.velsavio.madsunityplugin.utils.MAdsSDKWrapperUtils
import java.util.HashMap

object MAdsAdsManagementWrapper {

    /**
     * Shared by all four listeners and read at event time, so setting it later takes effect for
     * handlers that were already created; null means events are silently discarded.
     */
    private var mAdsAdsAdEventCallback: MAdsAdsAdEventCallback? = null

    /**
     * Implements both the rewarded video and the banner listener interfaces, so one class can be
     * handed to the handler of any of the four formats.
     */
    private class AdEventListener(adFormat: AdFormat) :
        IMediationAdRewardedVideoEventListener,
        IMediationAdBannerEventListener {

        /**
         * Worked out once per listener, so every event it forwards carries the id of the format it
         * was built for.
         */
        private val adFormatId: Int = MAdsSDKWrapperUtils.getAdFormatIdFromAdFormat(adFormat)

        override fun onAdClicked(adInfo: MediationAdInfo, entryPointId: String) {
            mAdsAdsAdEventCallback?.onAdClicked(
                adFormatId,
                adInfo.adUnitId,
                adInfo.requestId,
                adInfo.networkName,
                adInfo.networkPlacement,
                entryPointId
            )
        }

        override fun onAdCollapsed(adInfo: MediationAdInfo, entryPointId: String) {
            mAdsAdsAdEventCallback?.onAdCollapsed(
                adFormatId,
                adInfo.adUnitId,
                adInfo.requestId,
                adInfo.networkName,
                adInfo.networkPlacement,
                entryPointId
            )
        }

        override fun onAdDismissed(adInfo: MediationAdInfo, entryPointId: String) {
            mAdsAdsAdEventCallback?.onAdDismissed(
                adFormatId,
                adInfo.adUnitId,
                adInfo.requestId,
                adInfo.networkName,
                adInfo.networkPlacement,
                entryPointId
            )
        }

        override fun onAdExpanded(adInfo: MediationAdInfo, entryPointId: String) {
            mAdsAdsAdEventCallback?.onAdExpanded(
                adFormatId,
                adInfo.adUnitId,
                adInfo.requestId,
                adInfo.networkName,
                adInfo.networkPlacement,
                entryPointId
            )
        }

        override fun onAdImpressionRegistered(
            adInfo: MediationAdInfo,
            impressionData: ImpressionData,
            entryPointId: String
        ) {
            // A null post-bid percentage is sent as 0.0 so the callback always gets a number;
            // currency and revenue pass through unchanged.
            mAdsAdsAdEventCallback?.onAdImpressionRegistered(
                adFormatId,
                adInfo.adUnitId,
                adInfo.requestId,
                adInfo.networkName,
                adInfo.networkPlacement,
                entryPointId,
                impressionData.currency,
                impressionData.revenue,
                adInfo.getPostBidPercentage() ?: 0.0
            )
        }

        override fun onAdLoadFailed(adInfo: MediationAdInfo, error: String) {
            // Load failures forward only the format id, request id and error text, without unit or
            // network fields.
            mAdsAdsAdEventCallback?.onAdFailedToLoad(
                adFormatId,
                adInfo.requestId,
                error
            )
        }

        override fun onAdLoaded(adInfo: MediationAdInfo) {
            mAdsAdsAdEventCallback?.onAdLoaded(
                adFormatId,
                adInfo.adUnitId,
                adInfo.requestId,
                adInfo.networkName,
                adInfo.networkPlacement
            )
        }

        override fun onAdRewarded(adInfo: MediationAdInfo, reward: Reward, entryPointId: String) {
            // The Reward object itself is not forwarded; the callback gets only the identifying
            // fields.
            mAdsAdsAdEventCallback?.onAdRewarded(
                adFormatId,
                adInfo.adUnitId,
                adInfo.requestId,
                adInfo.networkName,
                adInfo.networkPlacement,
                entryPointId
            )
        }

        override fun onAdShowFailed(adInfo: MediationAdInfo, error: String, entryPointId: String) {
            mAdsAdsAdEventCallback?.onAdShowFailed(
                adFormatId,
                adInfo.adUnitId,
                adInfo.requestId,
                adInfo.networkName,
                adInfo.networkPlacement,
                entryPointId,
                error
            )
        }

        override fun onAdShown(adInfo: MediationAdInfo, entryPointId: String) {
            // As with impressions, a missing post-bid percentage is reported as 0.0.
            mAdsAdsAdEventCallback?.onAdShown(
                adFormatId,
                adInfo.adUnitId,
                adInfo.requestId,
                adInfo.networkName,
                adInfo.networkPlacement,
                entryPointId,
                adInfo.getPostBidPercentage() ?: 0.0
            )
        }

    }

    /**
     * Created on first use and then reused, so every handler lookup for a format passes the SDK
     * the same listener instance.
     */
    private val bannerEventListener: AdEventListener by lazy {
        AdEventListener(AdFormat.Banner)
    }

    private val interstitialEventListener: AdEventListener by lazy {
        AdEventListener(AdFormat.Interstitial)
    }

    private val rvEventListener: AdEventListener by lazy {
        AdEventListener(AdFormat.RewardedVideo)
    }

    private val mrecEventListener: AdEventListener by lazy {
        AdEventListener(AdFormat.MREC)
    }

    // Ad format ids: 1 banner, 2 interstitial, 4 rewarded video, 5 MREC
    private fun <T : IBaseAdHandler> getAdHandler(adFormatId: Int): T? {
        // Id 3 and any other unlisted id return null straight from the when, and each public
        // method turns that null into its fallback value. For a listed id, MAdsSDK is asked for
        // the handler with that format's listener on every call, and the result is cast to the
        // requested handler type.
        return when (adFormatId) {
            1 -> MAdsSDK.getBannerAdHandler(bannerEventListener)
            2 -> MAdsSDK.getInterstitialAdHandler(
                interstitialEventListener
            )
            4 -> MAdsSDK.getRewardedVideoAdHandler(
                rvEventListener
            )
            5 -> MAdsSDK.getMRECAdHandler(
                mrecEventListener
            )
            else -> return null
        } as? T
    }

    @JvmStatic
    fun getBannerSize(adFormat: Int): IntArray {
        // Returns [width, height] for a known id, for example [320, 50] for a 320 by 50 view, and
        // an empty array otherwise.
        val adHandler = getAdHandler<IBaseBannerAdHandler>(adFormat) ?: return intArrayOf()
        val size = adHandler.bannerViewSize
        return intArrayOf(size.width, size.height)
    }

    @JvmStatic
    fun getBestAdValue(adFormat: Int): Double {
        // 0.0 stands for both an unknown id and a handler without a value.
        return getAdHandler<IBaseAdHandler>(adFormat)?.bestAdValue ?: 0.0
    }

    @JvmStatic
    fun isBannerVisible(adFormat: Int): Boolean {
        val adHandler = getAdHandler<IBaseBannerAdHandler>(adFormat) ?: return false
        return adHandler.isVisible
    }

    @JvmStatic
    fun isLoading(adFormat: Int): Boolean {
        return getAdHandler<IBaseAdHandler>(adFormat)?.isLoading ?: false
    }

    @JvmStatic
    fun isReady(adFormat: Int): Boolean {
        return getAdHandler<IBaseAdHandler>(adFormat)?.isReady ?: false
    }

    @JvmStatic
    fun isShowing(adFormat: Int): Boolean {
        return getAdHandler<IBaseAdHandler>(adFormat)?.isShowing ?: false
    }

    @JvmStatic
    fun loadAd(adFormat: Int): Boolean {
        val adHandler = getAdHandler<IBaseAdHandler>(adFormat) ?: return false
        // Uses default load parameters; true only means the request was handed to the handler, and
        // the outcome arrives later through onAdLoaded or onAdFailedToLoad.
        adHandler.loadAd(AdLoadParameters())
        return true
    }

    @JvmStatic
    fun loadBanner(adFormat: Int, sizeType: Int, width: Float): Boolean {
        val adHandler = getAdHandler<IBaseBannerAdHandler>(adFormat) ?: return false
        // An unmapped size type id falls back to the SDK default size type, while the width is
        // passed on as the adaptive width.
        adHandler.loadAd(
            BannerLoadParameters
                .Builder()
                .setBannerSizeType(
                    MAdsSDKWrapperUtils.getBannerSizeType(sizeType)
                        ?: BannerSizeType.getDefaultBannerSizeType()
                )
                .setBannerAdaptiveWidth(width)
                .build()
        )
        return true
    }

    @JvmStatic
    fun release(adFormat: Int) {
        // An unknown id makes this a no-op.
        getAdHandler<IBaseAdHandler>(adFormat)?.release()
    }

    @JvmStatic
    fun removeBanner(adFormat: Int): Boolean {
        val adHandler = getAdHandler<IBaseBannerAdHandler>(adFormat) ?: return false
        // Destroys the banner ad through the handler and returns true once that call returns.
        adHandler.destroyAd()
        return true
    }

    @JvmStatic
    fun setAdEventListener(listener: MAdsAdsAdEventCallback) {
        // Replaces any earlier callback, and no listener is registered with the SDK here.
        mAdsAdsAdEventCallback = listener
    }

    @JvmStatic
    fun setBannerVisible(adFormat: Int, isVisible: Boolean) {
        val adHandler = getAdHandler<IBaseBannerAdHandler>(adFormat) ?: return
        // An unknown id is ignored without any signal to the caller.
        adHandler.isVisible = isVisible
    }

    @JvmStatic
    fun showAd(adFormat: Int, entryPointId: String?, rewardToken: HashMap<String, String>?): Boolean {
        val adHandler = getAdHandler<IBaseAdHandler>(adFormat) ?: return false
        // A null entry point id or reward token is passed to the builder as it is.
        adHandler.showAd(
            AdShowParameters.Builder().setEntryPointId(entryPointId).setRewardToken(rewardToken).build()
        )
        return true
    }

    @JvmStatic
    fun showBanner(
        adFormat: Int,
        entryPointId: String?,
        position: Int,
        width: Float,
        topOffset: Float,
        leftOffset: Float
    ): Boolean {
        val adHandler = getAdHandler<IBaseBannerAdHandler>(adFormat) ?: return false
        // An unmapped position id falls back to the SDK default position, and the offsets are
        // passed top first, then left.
        adHandler.showAd(
            BannerShowParameters
                .Builder()
                .setEntryPointId(entryPointId)
                .setBannerPosition(
                    MAdsSDKWrapperUtils.getBannerPositionfromId(position)
                        ?: BannerPosition.getDefaultBannerPosition()
                )
                .setBannerWidth(width)
                .setBannerOffset(topOffset, leftOffset)
                .build()
        )
        return true
    }

}
