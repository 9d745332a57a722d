/*
 * Holds the active config in a volatile field that only configure replaces; lookups fall back to
 * defaults when no config is set.
 */
package com.velsavio.madsandroidsdk.config

import com.velsavio.madsandroidsdk.base.AdFormat

/** The configuration in use. */
object Configs {
    @Volatile var config: LiveOpsConfig? = null
        private set

    /**
     * 100 when no config is loaded.
     */
    val dataDogSampleRate: Int get() = config?.settings?.dataDogSampleRate ?: 100

    fun configure(config: LiveOpsConfig) {
        this.config = config
    }

    /**
     * Null when no config is loaded or the format has no section.
     */
    fun getAdUnitFormat(adFormat: AdFormat): AdUnitFormat? = config?.let {
        when (adFormat) {
            AdFormat.Banner -> it.banner
            AdFormat.Interstitial -> it.interstitial
            AdFormat.RewardedVideo -> it.rewardedVideo
            AdFormat.MREC -> it.mrec
        }
    }
}
