/*
 * Contract for an Amazon adapter: initialization with the app's Amazon key, debug and test flags,
 * and a per-format lookup of Amazon ads, where each lookup may return null.
 */
package com.velsavio.madsandroidsdk.base.adapters.amazon

import android.content.Context

/**
 * Registers the app with Amazon and supplies the Amazon ads of each format.
 */
abstract class AAmazonManager {
    abstract fun getAmazonBannerAd(amazonAdUnitId: String?): IAmazonBanner?

    abstract fun getAmazonInterstitialAd(amazonAdUnitId: String?): IAmazonBaseAd?

    abstract fun getAmazonRewardedVideoAd(amazonAdUnitId: String?): IAmazonBaseAd?

    abstract fun initialize(context: Context, amazonKey: String, debugLogs: Boolean, testMode: Boolean)
}
