/*
 * Picks a banner's fixed size, and converts between pixels and dp with the system display density
 * rather than the activity's.
 */
package com.velsavio.madsandroidsdk.utils

import android.app.Activity
import android.content.res.Resources
import com.velsavio.madsandroidsdk.base.AdFormat
import kotlin.math.roundToInt

object BannerUtils {
    private const val TABLET_SMALLEST_WIDTH_DP = 600

    /** MREC for the MREC format, else a leaderboard on tablets and a banner on phones. */
    fun getBannerDefaultSize(activity: Activity, adFormat: AdFormat): BannerDefaults = when {
        adFormat == AdFormat.MREC -> BannerDefaults.MREC
        activity.resources.configuration.smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP -> BannerDefaults.LEADERBOARD
        else -> BannerDefaults.BANNER
    }

    /**
     * At density 2.625, 75 px gives 28.57 and rounds to 29 dp, while dpToPx(50) gives 131.25 and
     * rounds to 131 px.
     */
    fun pxToDp(px: Int): Int = (px / Resources.getSystem().displayMetrics.density).roundToInt()

    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).roundToInt()

    fun getDisplayWidthInPixels(): Int = Resources.getSystem().displayMetrics.widthPixels
}
