/*
 * Banner anchors on screen, each an Android Gravity value combining a vertical and a horizontal
 * part.
 */
package com.velsavio.madsandroidsdk.utils

import android.view.Gravity

/**
 * Declaration order is the Unity side's position id, with BOTTOM_CENTER being 7, so reordering
 * entries changes every id after the move.
 */
enum class BannerPosition(val gravity: Int) {
    TOP_LEFT(Gravity.TOP or Gravity.LEFT),
    TOP_CENTER(Gravity.TOP or Gravity.CENTER_HORIZONTAL),
    TOP_RIGHT(Gravity.TOP or Gravity.RIGHT),
    CENTER_LEFT(Gravity.CENTER_VERTICAL or Gravity.LEFT),
    CENTER(Gravity.CENTER),
    CENTER_RIGHT(Gravity.CENTER_VERTICAL or Gravity.RIGHT),
    BOTTOM_LEFT(Gravity.BOTTOM or Gravity.LEFT),
    BOTTOM_CENTER(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL),
    BOTTOM_RIGHT(Gravity.BOTTOM or Gravity.RIGHT);

    companion object {
        fun getDefaultBannerPosition(): BannerPosition = BOTTOM_CENTER
    }
}
