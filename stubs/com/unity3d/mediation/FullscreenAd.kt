// Stand-in for the LevelPlay mediation SDK (com.unity3d.mediation): the load/show cycle its interstitial and
// rewarded ads share. A show displays the ad, reports its impression and closes it again.
package com.unity3d.mediation

import android.app.Activity

abstract class FullscreenAd internal constructor(val adUnitId: String) {
    private var loading = false
    private var loadedInfo: LevelPlayAdInfo? = null

    internal val ready: Boolean get() = loadedInfo != null

    protected abstract fun loaded(info: LevelPlayAdInfo)
    protected abstract fun loadFailed(error: LevelPlayAdError)
    protected abstract fun displayed(info: LevelPlayAdInfo)
    protected abstract fun displayFailed(error: LevelPlayAdError, info: LevelPlayAdInfo)
    protected open fun beforeClose(info: LevelPlayAdInfo) {}
    protected abstract fun closed(info: LevelPlayAdInfo)

    fun loadAd() {
        if (loading) {
            LevelPlay.post { loadFailed(LevelPlayAdError(adUnitId, LevelPlay.ERROR_STILL_LOADING, "Ad is still loading")) }
            return
        }
        loading = true
        LevelPlay.post {
            loading = false
            val (info, error) = LevelPlay.fill(adUnitId)
            loadedInfo = info
            if (info != null) loaded(info) else loadFailed(error!!)
        }
    }

    /**
     * The activity and placement name are ignored, while LevelPlay shows the ad in that activity
     * and reports the placement.
     */
    fun showAd(activity: Activity) = show()

    fun showAd(activity: Activity, placementName: String) = show()

    private fun show() {
        LevelPlay.post {
            val info = loadedInfo
            if (info == null) {
                displayFailed(LevelPlayAdError(adUnitId, LevelPlay.ERROR_NO_FILL, "No ad is loaded"), LevelPlayAdInfo(adUnitId, adUnitId, "", null))
                return@post
            }
            loadedInfo = null
            displayed(info)
            LevelPlay.reportImpression(info)
            beforeClose(info)
            closed(info)
        }
    }
}
