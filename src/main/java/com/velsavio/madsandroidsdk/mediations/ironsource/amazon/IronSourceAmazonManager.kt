/*
 * Sets up Amazon ad registration for the IronSource mediation, while every Amazon banner,
 * interstitial and rewarded getter returns null. Initialization registers the app key, then
 * applies MRAID versions, custom MRAID policy, logging and test mode.
 */
package com.velsavio.madsandroidsdk.mediations.ironsource.amazon

import android.content.Context
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.MRAIDPolicy
import com.velsavio.madsandroidsdk.base.adapters.amazon.AAmazonManager
import com.velsavio.madsandroidsdk.base.adapters.amazon.IAmazonBanner
import com.velsavio.madsandroidsdk.base.adapters.amazon.IAmazonBaseAd

internal class IronSourceAmazonManager : AAmazonManager() {

    override fun getAmazonBannerAd(amazonAdUnitId: String?): IAmazonBanner? = null

    override fun getAmazonInterstitialAd(amazonAdUnitId: String?): IAmazonBaseAd? = null

    override fun getAmazonRewardedVideoAd(amazonAdUnitId: String?): IAmazonBaseAd? = null

    override fun initialize(
        context: Context,
        amazonKey: String,
        debugLogs: Boolean,
        testMode: Boolean
    ) {
        // Registers the key with the application context before the static settings below are
        // applied to that registration.
        AdRegistration.getInstance(amazonKey, context)
        AdRegistration.setMRAIDSupportedVersions(arrayOf("1.0", "2.0", "3.0"))
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)
        AdRegistration.enableLogging(debugLogs)
        AdRegistration.enableTesting(testMode)
    }
}
