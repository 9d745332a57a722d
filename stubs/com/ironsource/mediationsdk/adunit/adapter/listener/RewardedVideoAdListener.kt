package com.ironsource.mediationsdk.adunit.adapter.listener

import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType

// Stand-in for ironSource's rewarded video listener that a mediation adapter reports its ad's events to.
interface RewardedVideoAdListener {
    fun onAdLoadSuccess()
    fun onAdLoadSuccess(extraData: Map<String, Any>)
    fun onAdLoadFailed(adapterErrorType: AdapterErrorType, errorCode: Int, errorMessage: String?)
    fun onAdOpened()
    fun onAdShowFailed(errorCode: Int, errorMessage: String?)
    fun onAdClicked()
    fun onAdClosed()
    fun onAdRewarded()
}
