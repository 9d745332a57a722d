/*
 * Width and height pairs that BannerUtils chooses from by format and screen size.
 */
package com.velsavio.madsandroidsdk.utils

/** Fixed banner sizes in dp. */
enum class BannerDefaults(val width: Int, val height: Int) {
    MREC(300, 250),
    LEADERBOARD(728, 90),
    BANNER(320, 50)
}
