/*
 * Standard or adaptive banner sizing; their ordinals 0 and 1 are the Unity ids.
 */
package com.velsavio.madsandroidsdk.utils

enum class BannerSizeType {
    STANDARD, ADAPTIVE;

    companion object {
        fun getDefaultBannerSizeType(): BannerSizeType = STANDARD
    }
}
