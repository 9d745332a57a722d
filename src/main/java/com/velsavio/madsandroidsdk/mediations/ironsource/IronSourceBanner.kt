/*
 * A banner-format ad that reuses the shared LevelPlay banner implementation and exposes it through
 * the banner interface.
 */
package com.velsavio.madsandroidsdk.mediations.ironsource

import com.velsavio.madsandroidsdk.base.interfaces.IMediationAdBanner
import com.velsavio.madsandroidsdk.base.listener.IMediationAdBannerEventListener

internal class IronSourceBanner (adUnitId: String, adEventListener: IMediationAdBannerEventListener):
    IronSourceBannerAd(adUnitId = adUnitId, listener = adEventListener), IMediationAdBanner
