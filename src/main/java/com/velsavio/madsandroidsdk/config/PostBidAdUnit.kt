package com.velsavio.madsandroidsdk.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An ad unit that bids the given percentage over the best standard ad unit. */
@Serializable
data class PostBidAdUnit(@SerialName("ad_unit_id") val adUnitId: String, val percentage: Double = 0.0)
