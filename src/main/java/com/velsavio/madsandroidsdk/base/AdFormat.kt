/*
 * The four ad formats; each one selects its own ad-unit section in Configs.getAdUnitFormat.
 */
package com.velsavio.madsandroidsdk.base

enum class AdFormat {
    Banner, Interstitial, RewardedVideo, MREC
}
