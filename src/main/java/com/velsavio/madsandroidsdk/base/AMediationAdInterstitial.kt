/*
 * Base for interstitial ads that fixes the format to Interstitial; everything else comes from
 * ABaseMediationAd.
 */
package com.velsavio.madsandroidsdk.base

import com.velsavio.madsandroidsdk.base.interfaces.ABaseMediationAd
import com.velsavio.madsandroidsdk.base.listener.IMediationAdEventListener

abstract class AMediationAdInterstitial(adUnitId: String, listener: IMediationAdEventListener) :
    ABaseMediationAd(adUnitId, listener) {
    override val adFormat: AdFormat = AdFormat.Interstitial
}
