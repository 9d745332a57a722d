/*
 * Carries a banner size and adaptive width, plus the shared load flags, to the banner controller,
 * built directly or through the chainable Builder. The companion converter lets generic load
 * parameters reach banner code, either as the same object or as a default banner copy.
 */
package com.velsavio.madsandroidsdk.parameters

import com.velsavio.madsandroidsdk.utils.BannerSizeType

/**
 * Class used to send AdLoad Parameters to the Banner Ad Controller
 *
 * [bannerSizeType] - Banner Size that should be used on this banner
 */
class BannerLoadParameters(
    sizeType: BannerSizeType = BannerSizeType.getDefaultBannerSizeType(),
    widthAdaptive: Float = 0f
) : AAdLoadParameters() {

    val bannerSizeType: BannerSizeType = sizeType
    /**
     * Zero is the default when no adaptive width is given, both here and in the Builder.
     */
    val bannerAdaptiveWidth: Float = widthAdaptive

    /**
     * To utilize BannerLoadParameters instances, please use this class
     */
    class Builder {

        private var bannerSizeType: BannerSizeType = BannerSizeType.getDefaultBannerSizeType()
        private var bannerAdaptiveWidth: Float = 0f

        fun setBannerSizeType(bannerSizeType: BannerSizeType) = apply {
            this.bannerSizeType = bannerSizeType
        }

        fun setBannerAdaptiveWidth(bannerAdaptiveWidth: Float) = apply {
            this.bannerAdaptiveWidth = bannerAdaptiveWidth
        }

        fun build() = BannerLoadParameters(bannerSizeType, bannerAdaptiveWidth)
    }

    companion object {

        /**
         * An instance that is already BannerLoadParameters comes back unchanged. Any other subtype
         * becomes a new banner with the default size and width 0f, carrying over only
         * highPriority, retryCounter and isRetrying; other subtype fields are dropped.
         */
        internal fun getBannerParameterFromAdLoadParameter(loadParameters: AAdLoadParameters): BannerLoadParameters {

            (loadParameters as? BannerLoadParameters)?.let {
                return it
            }

            return BannerLoadParameters().apply {
                this.highPriority = loadParameters.highPriority
                this.retryCounter = loadParameters.retryCounter
                this.isRetrying = loadParameters.isRetrying
            }
        }
    }
}
