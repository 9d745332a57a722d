/*
 * Adds on-screen size, visibility and destroy for the banner and MREC formats.
 */
package com.velsavio.madsandroidsdk.base.interfaces

import android.util.Size

/** The ads of the banner or MREC format, as the app uses them. */
interface IBaseBannerAdHandler : IBaseAdHandler {
    val bannerViewSize: Size
    var isVisible: Boolean

    fun destroyAd()
}
