/*
 * Adds banner expand and collapse events, each tagged with the entry point of the show.
 */
package com.velsavio.madsandroidsdk.base.listener

import com.velsavio.madsandroidsdk.base.MediationAdInfo

interface IMediationAdBannerEventListener : IMediationAdEventListener {
    fun onAdExpanded(adInfo: MediationAdInfo, entryPointId: String)
    fun onAdCollapsed(adInfo: MediationAdInfo, entryPointId: String)
}
