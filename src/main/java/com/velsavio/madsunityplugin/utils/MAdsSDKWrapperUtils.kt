/*
 * Converts the SDK's enums to and from the integer ids the Unity side uses.
 */
package com.velsavio.madsunityplugin.utils

import com.velsavio.madsandroidsdk.base.AdFormat
import com.velsavio.madsandroidsdk.utils.BannerPosition
import com.velsavio.madsandroidsdk.utils.BannerSizeType

/** The Unity side's ids: formats 1 banner, 2 interstitial, 4 rewarded video, 5 MREC; sizes and positions by ordinal. */
object MAdsSDKWrapperUtils {
    /**
     * The when is exhaustive, so a new AdFormat will not compile until it is given an id.
     */
    fun getAdFormatIdFromAdFormat(adFormat: AdFormat): Int = when (adFormat) {
        AdFormat.Banner -> 1
        AdFormat.Interstitial -> 2
        AdFormat.RewardedVideo -> 4
        AdFormat.MREC -> 5
    }

    /**
     * Ids outside the enum, such as -1 or 2, give null rather than throwing.
     */
    fun getBannerSizeType(sizeType: Int): BannerSizeType? = BannerSizeType.entries.getOrNull(sizeType)

    fun getBannerPositionfromId(position: Int): BannerPosition? = BannerPosition.entries.getOrNull(position)
}
