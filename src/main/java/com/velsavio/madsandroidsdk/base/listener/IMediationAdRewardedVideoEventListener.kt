/*
 * Adds the reward event of a rewarded video, tagged with the entry point of the show.
 */
package com.velsavio.madsandroidsdk.base.listener

import com.velsavio.madsandroidsdk.base.MediationAdInfo
import com.velsavio.madsandroidsdk.base.Reward

interface IMediationAdRewardedVideoEventListener : IMediationAdEventListener {
    fun onAdRewarded(adInfo: MediationAdInfo, reward: Reward, entryPointId: String)
}
