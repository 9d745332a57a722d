/*
 * Copies an ad's identifiers when it is built, so an info keeps the request id of its own load
 * even after the ad starts another one. A missing network or placement becomes an empty string.
 */
package com.velsavio.madsandroidsdk.base

import com.velsavio.madsandroidsdk.base.interfaces.ABaseMediationAd

/**
 * What an event tells about its ad: the ad unit, the load request it belongs to and the network that filled it.
 */
class MediationAdInfo(
    mediationAd: ABaseMediationAd,
    adNetwork: String? = null,
    mediationAdUnitName: String? = null
) {
    val adUnitId: String = mediationAd.adUnitId
    val requestId: String = mediationAd.requestId
    val networkName: String = adNetwork ?: ""
    val networkPlacement: String = mediationAdUnitName ?: ""
    private val postBidPercentage: Double? = mediationAd.postBidPercentage

    /** The post-bid percentage when the ad is the format's post-bid ad unit, else null. */
    fun getPostBidPercentage(): Double? = postBidPercentage
}
