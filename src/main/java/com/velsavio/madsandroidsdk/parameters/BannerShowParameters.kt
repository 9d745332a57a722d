/*
 * Show options for banners, adding position, width and offsets to the entry point. Only
 * entryPointId is passed to the parent and the Builder has no reward setter, so a banner's
 * rewardToken is always null.
 */
package com.velsavio.madsandroidsdk.parameters

import com.velsavio.madsandroidsdk.utils.BannerPosition

/**
 * Where a banner is shown; width and offsets in dp, a width of 0 keeps the loaded width.
 */
class BannerShowParameters(
    entryPointId: String = "",
    val bannerPosition: BannerPosition = BannerPosition.getDefaultBannerPosition(),
    val bannerWidth: Float = 0f,
    val topOffset: Float = 0f,
    val leftOffset: Float = 0f
) : AdShowParameters(entryPointId) {

    class Builder {
        private var entryPointId: String = ""
        /**
         * The Builder's defaults match the constructor's: bottom center, width 0 and no offsets.
         */
        private var bannerPosition: BannerPosition = BannerPosition.getDefaultBannerPosition()
        private var bannerWidth: Float = 0f
        private var topOffset: Float = 0f
        private var leftOffset: Float = 0f

        fun setEntryPointId(entryPointId: String?) = apply {
            this.entryPointId = entryPointId ?: ""
        }

        fun setBannerPosition(bannerPosition: BannerPosition) = apply {
            this.bannerPosition = bannerPosition
        }

        fun setBannerWidth(bannerWidth: Float) = apply {
            this.bannerWidth = bannerWidth
        }

        /**
         * Both offsets change in one call, so moving only the top one still needs the left one
         * passed again.
         */
        fun setBannerOffset(topOffset: Float, leftOffset: Float) = apply {
            this.topOffset = topOffset
            this.leftOffset = leftOffset
        }

        fun build() = BannerShowParameters(entryPointId, bannerPosition, bannerWidth, topOffset, leftOffset)
    }
}
