/*
 * An MREC-format ad that reuses the shared LevelPlay banner implementation and exposes it through
 * the MREC interface.
 */
package com.velsavio.madsandroidsdk.mediations.ironsource

import com.velsavio.madsandroidsdk.base.interfaces.IMediationAdMREC
import com.velsavio.madsandroidsdk.base.listener.IMediationAdBannerEventListener

internal class IronSourceMrecAd (adUnitId: String, adEventListener: IMediationAdBannerEventListener):
    IronSourceBannerAd(adUnitId = adUnitId, listener = adEventListener), IMediationAdMREC
