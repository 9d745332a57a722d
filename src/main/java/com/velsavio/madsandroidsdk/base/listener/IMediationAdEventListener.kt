/*
 * Receives an ad's lifecycle events. Load events carry only the ad info. Every event from a show
 * onward also carries the entry point id passed to that show, and impressions add revenue data.
 */
package com.velsavio.madsandroidsdk.base.listener

import com.velsavio.madsandroidsdk.base.ImpressionData
import com.velsavio.madsandroidsdk.base.MediationAdInfo

interface IMediationAdEventListener {
    fun onAdLoaded(adInfo: MediationAdInfo)
    fun onAdLoadFailed(adInfo: MediationAdInfo, error: String)
    fun onAdShown(adInfo: MediationAdInfo, entryPointId: String)
    fun onAdShowFailed(adInfo: MediationAdInfo, error: String, entryPointId: String)
    fun onAdClicked(adInfo: MediationAdInfo, entryPointId: String)
    fun onAdDismissed(adInfo: MediationAdInfo, entryPointId: String)
    fun onAdImpressionRegistered(adInfo: MediationAdInfo, impressionData: ImpressionData, entryPointId: String)
}
