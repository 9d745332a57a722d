/*
 * Callbacks the SDK raises toward Unity for each step of an ad's life, flattened to strings and
 * numbers. adFormatId is the value from MAdsSDKWrapperUtils.getAdFormatIdFromAdFormat. Most calls
 * also describe the ad by unit, request id, network, placement and entry point.
 */
package com.velsavio.madsunityplugin

/**
 * The ad events the Unity side receives (implemented there through an AndroidJavaProxy).
 */
interface MAdsAdsAdEventCallback {
    fun onAdLoaded(adFormatId: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String)
    /**
     * A failed load carries no ad unit, network or entry point, only the request id and error
     * text.
     */
    fun onAdFailedToLoad(adFormatId: Int, requestId: String, error: String)
    fun onAdShown(adFormatId: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String, entryPointId: String, postBidPercentage: Double)
    fun onAdShowFailed(adFormatId: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String, entryPointId: String, error: String)
    fun onAdClicked(adFormatId: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String, entryPointId: String)
    fun onAdCollapsed(adFormatId: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String, entryPointId: String)
    fun onAdDismissed(adFormatId: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String, entryPointId: String)
    fun onAdExpanded(adFormatId: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String, entryPointId: String)
    fun onAdRewarded(adFormatId: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String, entryPointId: String)
    /**
     * The only callback carrying revenue, together with its currency.
     */
    fun onAdImpressionRegistered(adFormatId: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String, entryPointId: String, currency: String, revenue: Double, postBidPercentage: Double)
}
