/*
 * Serializable model of the config: a required segment and mediation key, settings that default
 * when absent, and an optional ad-unit section per format.
 */
package com.velsavio.madsandroidsdk.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The LiveOps configuration of one MAds app key: the segment it was chosen for, the mediation's app key and
 * the ad units of each format.
 */
@Serializable
data class LiveOpsConfig(
    val segment: String,
    @SerialName("ironsource_app_key") val ironSourceAppKey: String,
    val settings: LiveOpsSettings = LiveOpsSettings(),
    val banner: AdUnitFormat? = null,
    val interstitial: AdUnitFormat? = null,
    @SerialName("rewarded_video") val rewardedVideo: AdUnitFormat? = null,
    val mrec: AdUnitFormat? = null
)

/**
 * Every field has a default, so settings with missing keys still decode; sampling then uses 100
 * and events stay on.
 */
@Serializable
data class LiveOpsSettings(
    /** Seconds a cached config waits for a fresh one before it is used. */
    val duration: Double? = null,
    @SerialName("data_dog_sample_rate") val dataDogSampleRate: Int = 100,
    @SerialName("events_enabled") val eventsEnabled: Boolean = true
)
