/*
 * Builds the flat parameter record of every reporting event. An ad, when given, fills the
 * mediation, format, type, ad unit and request id fields at once.
 */
package com.velsavio.madsandroidsdk.events.helper

import com.velsavio.madsandroidsdk.base.interfaces.ABaseMediationAd
import com.velsavio.madsandroidsdk.events.models.EventName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The parameters of an event. [shouldSample] false sends the event whatever its sample rate.
 */
@Serializable
data class EventParameters(
    @SerialName("bq_id") val bqId: EventName,
    @SerialName("sample_rate") val sampleRate: Int,
    @SerialName("should_sample") val shouldSample: Boolean,
    val source: String? = null,
    val microseconds: Int? = null,
    @SerialName("cached_config") val cachedConfig: Boolean? = null,
    val mediation: String? = null,
    @SerialName("ad_format") val adFormat: String? = null,
    @SerialName("ad_type") val adType: String? = null,
    @SerialName("ad_unit_id") val adUnitId: String? = null,
    @SerialName("request_id") val requestId: String? = null,
    val timestamp: Long
)

/**
 * Without an ad all ad fields are null; shouldSample defaults to true, and timestamp is epoch
 * milliseconds taken at creation.
 */
object EventParametersFactory {
    /**
     * adFormat is the enum name, for example "MREC", and mediation comes from the ad's manager.
     */
    fun create(
        bqId: EventName,
        sampleRate: Int,
        shouldSample: Boolean = true,
        source: String? = null,
        microseconds: Int? = null,
        cachedConfig: Boolean? = null,
        mediationAd: ABaseMediationAd? = null
    ) = EventParameters(
        bqId = bqId,
        sampleRate = sampleRate,
        shouldSample = shouldSample,
        source = source,
        microseconds = microseconds,
        cachedConfig = cachedConfig,
        mediation = mediationAd?.mediationManager?.mediation,
        adFormat = mediationAd?.adFormat?.toString(),
        adType = mediationAd?.adType,
        adUnitId = mediationAd?.adUnitId,
        requestId = mediationAd?.requestId,
        timestamp = System.currentTimeMillis()
    )
}
