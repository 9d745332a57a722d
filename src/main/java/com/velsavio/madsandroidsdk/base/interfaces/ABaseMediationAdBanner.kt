/*
 * Adapts the generic ad lifecycle to banner views. Load needs an Activity and remembers its banner
 * parameters. Show places the view in the activity content and makes it visible. Destroy detaches
 * the view before the subclass tears it down. Readiness is simply whether the subclass has a view,
 * and visibility also starts or stops auto-refresh.
 */
package com.velsavio.madsandroidsdk.base.interfaces

import android.app.Activity
import android.content.Context
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.velsavio.madsandroidsdk.base.AdFormat
import com.velsavio.madsandroidsdk.base.MediationAdInfo
import com.velsavio.madsandroidsdk.base.listener.IMediationAdBannerEventListener
import com.velsavio.madsandroidsdk.parameters.AAdLoadParameters
import com.velsavio.madsandroidsdk.parameters.AdShowParameters
import com.velsavio.madsandroidsdk.parameters.BannerLoadParameters
import com.velsavio.madsandroidsdk.parameters.BannerShowParameters
import com.velsavio.madsandroidsdk.utils.BannerUtils
import kotlin.math.roundToInt

/**
 * A banner or MREC ad unit: its view is added to the activity hidden on load, and placed and shown on show.
 */
abstract class ABaseMediationAdBanner(adUnitId: String, listener: IMediationAdBannerEventListener?) :
    ABaseMediationAd(adUnitId, listener) {
    /**
     * MREC when the subclass also implements IMediationAdMREC, otherwise Banner.
     */
    override val adFormat: AdFormat get() = if (this is IMediationAdMREC) AdFormat.MREC else AdFormat.Banner
    /**
     * Kept with its banner type so that expand and collapse can reach it; the base class holds
     * only the plain listener.
     */
    private val bannerEventListener = listener
    /**
     * Holds defaults until the first load; getBannerViewSize keeps sizing with the last load's
     * parameters.
     */
    private var loadParameters = BannerLoadParameters()

    abstract fun mediationLoadAd(activity: Activity, loadParameters: BannerLoadParameters)
    abstract fun getCalculatedBannerSizeInPixels(activity: Activity, bannerLoadParameters: BannerLoadParameters): Size
    abstract fun destroyBannerAd()
    abstract fun startAutoRefresh()
    abstract fun stopAutoRefresh()
    abstract fun setRefreshTimeInSeconds(refreshTimeInSeconds: Int)
    abstract fun getBannerView(): View?

    var isVisible: Boolean
        get() = getBannerView()?.visibility == View.VISIBLE
        set(value) {
            // GONE rather than INVISIBLE, so a hidden banner takes no layout space.
            getBannerView()?.visibility = if (value) View.VISIBLE else View.GONE
            // Refresh follows visibility here: it starts on show and stops on hide.
            if (value) startAutoRefresh() else stopAutoRefresh()
        }

    override fun isMediationAdReady(): Boolean = getBannerView() != null

    final override suspend fun mediationLoadAd(context: Context, parameters: AAdLoadParameters) {
        loadParameters = BannerLoadParameters.getBannerParameterFromAdLoadParameter(parameters)
        // The context must be an Activity; any other context makes this cast throw.
        mediationLoadAd(context as Activity, loadParameters)
    }

    final override suspend fun mediationShowAd(activity: Activity, parameters: AdShowParameters) {
        val view = getBannerView()
        if (view == null) {
            // Reports with this show's entry point; the layout and visibility are left unchanged.
            onAdShowFailed(currentLoadedAdInfo, "The ad is not ready to be displayed", parameters.entryPointId)
            return
        }
        (parameters as? BannerShowParameters)?.let { place(view, it) }
        // Showing also restarts auto-refresh through the isVisible setter.
        isVisible = true
    }

    final override suspend fun mediationDestroyAd() {
        // Detached from its parent first, so the activity stops holding the view once the subclass
        // destroys it.
        getBannerView()?.let { (it.parent as? ViewGroup)?.removeView(it) }
        destroyBannerAd()
    }

    fun getBannerViewSize(activity: Activity): Size = getCalculatedBannerSizeInPixels(activity, loadParameters)

    fun onAdExpanded(info: MediationAdInfo) {
        bannerEventListener?.onAdExpanded(info, entryPointId)
    }

    fun onAdCollapsed(info: MediationAdInfo) {
        bannerEventListener?.onAdCollapsed(info, entryPointId)
    }

    /** Adds the view, hidden and sized for [loadParameters], to the activity's content; show makes it visible. */
    protected fun Activity.addViewToActivity(view: View, loadParameters: BannerLoadParameters) {
        // addView would throw for a view that already has a parent, so a repeated load keeps the
        // existing attachment.
        if (view.parent != null) {
            return
        }
        val size = getCalculatedBannerSizeInPixels(this, loadParameters)
        view.visibility = View.GONE
        requireViewById<ViewGroup>(android.R.id.content).addView(view, FrameLayout.LayoutParams(size.width, size.height))
    }

    private fun place(view: View, parameters: BannerShowParameters) {
        // The cast holds for views attached by addViewToActivity, which gives them FrameLayout
        // parameters.
        val layoutParameters = view.layoutParams as FrameLayout.LayoutParams
        layoutParameters.gravity = parameters.bannerPosition.gravity
        // A zero or negative width keeps the width computed at load; for example, 320.4 dp rounds
        // to 320 dp before conversion to pixels.
        if (parameters.bannerWidth > 0f) {
            layoutParameters.width = BannerUtils.dpToPx(parameters.bannerWidth.roundToInt())
        }
        layoutParameters.topMargin = BannerUtils.dpToPx(parameters.topOffset.roundToInt())
        layoutParameters.leftMargin = BannerUtils.dpToPx(parameters.leftOffset.roundToInt())
        // Setting the parameters back makes the view lay out again with the new gravity, width and
        // margins.
        view.layoutParams = layoutParameters
    }
}
