/*
 * Adapts a LevelPlay banner view to the SDK's banner base class for both banner and MREC formats.
 * getBannerAdSize computes the ad size, and it is used both when loading and when reporting the
 * expected pixel size, so the two agree for the same parameters. mediationLoadAd creates a single
 * view the first time it runs and reuses it afterwards. Each load adds the view to the activity,
 * attaches the listener and starts loading. destroyBannerAd detaches the listener and drops the
 * view, so the next load builds a new one.
 */
package com.velsavio.madsandroidsdk.mediations.ironsource

import android.app.Activity
import android.util.Size
import android.view.View

import com.velsavio.madsandroidsdk.base.MediationAdInfo
import com.velsavio.madsandroidsdk.base.interfaces.ABaseMediationAdBanner
import com.velsavio.madsandroidsdk.base.listener.IMediationAdBannerEventListener
import com.velsavio.madsandroidsdk.base.manager.AMediationManager
import com.velsavio.madsandroidsdk.parameters.BannerLoadParameters
import com.velsavio.madsandroidsdk.utils.BannerDefaults
import com.velsavio.madsandroidsdk.utils.BannerSizeType
import com.velsavio.madsandroidsdk.utils.BannerUtils
import com.unity3d.mediation.LevelPlayAdSize
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import com.unity3d.mediation.impression.LevelPlayImpressionData

import kotlin.math.roundToInt

internal abstract class IronSourceBannerAd(adUnitId: String, listener: IMediationAdBannerEventListener?):
    ABaseMediationAdBanner(adUnitId, listener), IronSourceAd {

    override val mediationManager: AMediationManager = IronSourceMediationManager
    override val adType = "banner"
    /**
     * One listener per ad, bound to this instance, that forwards LevelPlay callbacks back into the
     * base-class event methods.
     */
    private val listener: IronSourceBannerListener = IronSourceBannerListener(this)
    /**
     * Null before the first load and after destroyBannerAd, otherwise the view reused by every
     * load.
     */
    private var bannerView: LevelPlayBannerAdView? = null

    // Adaptive sizes clamp the requested width between the default width and the display width;
    // otherwise the default size for the ad format is used.
    fun getBannerAdSize(
        activity: Activity,
        parameters: BannerLoadParameters
    ): LevelPlayAdSize {
        // The fixed size depends on adFormat and also sets the lower bound for adaptive widths.
        val bannerDefaultSize = BannerUtils.getBannerDefaultSize(activity, adFormat)
        if (parameters.bannerSizeType == BannerSizeType.ADAPTIVE) {
            val bannerAdaptiveWidth = parameters.bannerAdaptiveWidth
            // A non-positive requested width skips the clamp and asks for an adaptive size without
            // a width.
            if (bannerAdaptiveWidth > 0.0f) {
                var width = bannerAdaptiveWidth.roundToInt()
                val displayWidth = BannerUtils.pxToDp(BannerUtils.getDisplayWidthInPixels())
                // Example with a default width of 320 and a display width of 411 dp: a request of
                // 250.4 rounds to 250 and becomes 320, a request of 500 becomes 411, and a request
                // of 360 stays 360.
                if (width < bannerDefaultSize.width) {
                    width = bannerDefaultSize.width
                } else if (width > displayWidth) {
                    width = displayWidth
                }
                // If LevelPlay returns null for the clamped width, the code falls back to the
                // width-less adaptive size and then to the fixed size below.
                LevelPlayAdSize.createAdaptiveAdSize(activity, width)?.let { return it }
            }
            LevelPlayAdSize.createAdaptiveAdSize(activity)?.let { return it }
        }
        // Exhaustive over BannerDefaults, so every format maps to one fixed LevelPlay size.
        return when (bannerDefaultSize) {
            BannerDefaults.MREC -> LevelPlayAdSize.MEDIUM_RECTANGLE
            BannerDefaults.LEADERBOARD -> LevelPlayAdSize.LEADERBOARD
            BannerDefaults.BANNER -> LevelPlayAdSize.BANNER
        }
    }

    final override fun mediationLoadAd(
         activity: Activity,
         loadParameters: BannerLoadParameters
    ) {
        val adSize = getBannerAdSize(activity, loadParameters)
        val config = LevelPlayBannerAdView.Config.Builder().setAdSize(adSize).build()

        // A reused view keeps the config it was created with, so the size computed above only
        // takes effect when the view is first built.
        var bannerView: LevelPlayBannerAdView? = this.bannerView
        if (bannerView == null) {
            bannerView = LevelPlayBannerAdView(activity, adUnitId, config)
            this.bannerView = bannerView
        }

        // The view is placed in the activity before loading, using the placement given in the load
        // parameters.
        activity.addViewToActivity(bannerView, loadParameters)

        // The listener is attached before loadAd so that callbacks raised during the load reach
        // this ad.
        bannerView.setBannerListener(listener)
        bannerView.loadAd()
    }

    final override fun getCalculatedBannerSizeInPixels(
        activity: Activity,
        bannerLoadParameters: BannerLoadParameters
    ): Size {
        val adSize = getBannerAdSize(activity, bannerLoadParameters)
        // LevelPlay sizes are in dp and are converted to pixels here.
        val widthInPixels = BannerUtils.dpToPx(adSize.width)
        val heightInPixels = BannerUtils.dpToPx(adSize.height)
        return Size(widthInPixels, heightInPixels)
    }

    final override fun destroyBannerAd() {
        bannerView?.let {
            // The listener is cleared before destroy so that no callback reaches this ad after
            // teardown.
            it.setBannerListener(null)
            it.destroy()
            // Clearing the reference makes the next mediationLoadAd create a fresh view, and it
            // turns a second destroy into a no-op.
            bannerView = null
        }
    }

    final override fun startAutoRefresh() {
        // Has no effect when there is no view, either before the first load or after destroy.
        bannerView?.resumeAutoRefresh()
    }

    final override fun stopAutoRefresh() {
        bannerView?.pauseAutoRefresh()
    }

    final override fun setRefreshTimeInSeconds(refreshTimeInSeconds: Int) {
        // no-op
    }

    final override fun getBannerView(): View? {
        return bannerView
    }

    final override fun onImpressionData(
        impressionData: LevelPlayImpressionData
    ) {
        val adInfo = MediationAdInfo(
            mediationAd = this,
            adNetwork = impressionData.adNetwork,
            mediationAdUnitName = impressionData.mediationAdUnitName
        )
        // A missing revenue value is reported as 0.0 rather than being skipped.
        val revenue = impressionData.revenue ?: 0.0

        // Revenue is always reported with the USD currency code.
        onAdImpressionRegistered(adInfo, "USD", revenue)
    }
}
