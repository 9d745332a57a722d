// Stand-in for the LevelPlay mediation SDK (com.unity3d.mediation.banner): a banner view. A loaded banner is
// displayed (and its impression reported) once the view is in a layout and visible; a click on the view opens
// the ad (clicked, expanded, collapsed).
package com.unity3d.mediation.banner

import android.content.Context
import android.widget.FrameLayout
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayAdSize

interface LevelPlayBannerAdViewListener {
    fun onAdLoaded(adInfo: LevelPlayAdInfo)
    fun onAdLoadFailed(error: LevelPlayAdError)
    fun onAdDisplayed(adInfo: LevelPlayAdInfo)
    fun onAdDisplayFailed(adInfo: LevelPlayAdInfo, error: LevelPlayAdError)
    fun onAdClicked(adInfo: LevelPlayAdInfo)
    fun onAdExpanded(adInfo: LevelPlayAdInfo)
    fun onAdCollapsed(adInfo: LevelPlayAdInfo)
    fun onAdLeftApplication(adInfo: LevelPlayAdInfo)
}

class LevelPlayBannerAdView(context: Context, val adUnitId: String, val config: Config) : FrameLayout(context) {
    class Config private constructor(val adSize: LevelPlayAdSize) {
        class Builder {
            private var adSize = LevelPlayAdSize.BANNER
            fun setAdSize(adSize: LevelPlayAdSize) = apply { this.adSize = adSize }
            fun build() = Config(adSize)
        }
    }

    private var listener: LevelPlayBannerAdViewListener? = null
    private var loading = false
    private var loadedInfo: LevelPlayAdInfo? = null
    private var displayed = false
    /**
     * This is only a flag: the banner here never refreshes, while the real banner reloads on an
     * interval that these calls pause and resume.
     */
    var isAutoRefreshPaused = false
        private set

    init {
        setOnClickListener {
            // Any tap on this view reports click, expand and collapse together, and
            // onAdLeftApplication is never called, while the real banner reports what the
            // network's ad actually does.
            loadedInfo?.let { info ->
                listener?.onAdClicked(info)
                listener?.onAdExpanded(info)
                listener?.onAdCollapsed(info)
            }
        }
    }

    fun setBannerListener(listener: LevelPlayBannerAdViewListener?) {
        this.listener = listener
    }

    fun loadAd() {
        if (loading) {
            LevelPlay.post { listener?.onAdLoadFailed(LevelPlayAdError(adUnitId, LevelPlay.ERROR_STILL_LOADING, "Ad is still loading")) }
            return
        }
        loading = true
        LevelPlay.post {
            loading = false
            val (info, error) = LevelPlay.fill(adUnitId)
            loadedInfo = info
            displayed = false
            if (info != null) {
                listener?.onAdLoaded(info)
                displayIfVisible()
            } else {
                listener?.onAdLoadFailed(error!!)
            }
        }
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        displayIfVisible()
    }

    private fun displayIfVisible() {
        val info = loadedInfo ?: return
        if (displayed || visibility != VISIBLE || parent == null) return
        displayed = true
        LevelPlay.post {
            listener?.onAdDisplayed(info)
            LevelPlay.reportImpression(info)
        }
    }

    fun destroy() {
        loadedInfo = null
        listener = null
    }

    fun resumeAutoRefresh() {
        isAutoRefreshPaused = false
    }

    fun pauseAutoRefresh() {
        isAutoRefreshPaused = true
    }
}
