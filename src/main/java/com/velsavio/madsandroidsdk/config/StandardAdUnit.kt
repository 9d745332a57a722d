package com.velsavio.madsandroidsdk.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An ad unit and the value of one of its impressions. */
@Serializable
data class StandardAdUnit(@SerialName("ad_unit_id") val adUnitId: String, val value: Double = 0.0)
