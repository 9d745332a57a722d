/*
 * Extends the per-format handler with what a banner needs on screen: the size and visibility of
 * its views, and a destroy that keeps the ad objects for reuse.
 */
package com.velsavio.madsandroidsdk.base

import android.app.Activity
import android.util.Size
import com.velsavio.madsandroidsdk.base.interfaces.ABaseMediationAdBanner
import com.velsavio.madsandroidsdk.base.interfaces.IBaseBannerAdHandler
import com.velsavio.madsandroidsdk.base.manager.AMediationManager
import com.velsavio.madsandroidsdk.utils.MediationUtils
import kotlinx.coroutines.launch

/**
 * The banner ads of the banner or MREC format; visibility and size are those of the banner being shown.
 */
internal class BannerAdHandler(adFormat: AdFormat, mediationManager: AMediationManager) :
    AdHandler(adFormat, mediationManager), IBaseBannerAdHandler {

    private val bannerAds: List<ABaseMediationAdBanner> get() = ads.filterIsInstance<ABaseMediationAdBanner>()

    override val bannerViewSize: Size
        get() {
            val activity = MediationUtils.context as? Activity ?: return Size(0, 0)
            // Prefers the ad now showing, then the first ad; the result is Size(0, 0) when there
            // is no Activity or no banner ad.
            val ad = bannerAds.firstOrNull { it.isShowing } ?: bannerAds.firstOrNull() ?: return Size(0, 0)
            return ad.getBannerViewSize(activity)
        }

    override var isVisible: Boolean
        get() = bannerAds.any { it.isVisible }
        set(value) {
            MediationUtils.mainScope.launch {
                // Only showing ads are toggled, so this setter never reveals a loaded banner that
                // was never shown.
                bannerAds.filter { it.isShowing }.forEach { it.isVisible = value }
            }
        }

    override fun destroyAd() {
        MediationUtils.mainScope.launch {
            // Unlike release, this keeps the list; destroyAd clears each ad's loading and loaded
            // flags, so the next loadAd loads the same ads again.
            ads.forEach { it.destroyAd() }
        }
    }
}
