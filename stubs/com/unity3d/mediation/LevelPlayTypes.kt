// Stand-in for the LevelPlay mediation SDK (com.unity3d.mediation): init request, init result and ad info types.
package com.unity3d.mediation

import android.content.Context

class LevelPlayInitRequest private constructor(val appKey: String) {
    /**
     * This builder takes only the app key, while the real one also takes a user id and legacy ad
     * formats.
     */
    class Builder(private val appKey: String) {
        fun build() = LevelPlayInitRequest(appKey)
    }
}

interface LevelPlayInitListener {
    fun onInitSuccess(configuration: LevelPlayConfiguration)
    fun onInitFailed(error: LevelPlayInitError)
}

class LevelPlayConfiguration

class LevelPlayInitError(val errorCode: Int, val errorMessage: String)

class LevelPlayAdInfo(val adUnitId: String, val adUnitName: String, val adNetwork: String, val revenue: Double?)

class LevelPlayAdError(val adUnitId: String?, val errorCode: Int, val errorMessage: String)

/** Sizes in dp. */
class LevelPlayAdSize private constructor(val width: Int, val height: Int, val isAdaptive: Boolean) {
    companion object {
        @JvmField val BANNER = LevelPlayAdSize(320, 50, false)
        @JvmField val LEADERBOARD = LevelPlayAdSize(728, 90, false)
        @JvmField val MEDIUM_RECTANGLE = LevelPlayAdSize(300, 250, false)

        @JvmStatic
        fun createAdaptiveAdSize(context: Context, width: Int): LevelPlayAdSize? =
            if (width <= 0) null else LevelPlayAdSize(width, if (width >= LEADERBOARD.width) LEADERBOARD.height else BANNER.height, true)

        @JvmStatic
        fun createAdaptiveAdSize(context: Context): LevelPlayAdSize? {
            val metrics = context.resources.displayMetrics
            return createAdaptiveAdSize(context, (metrics.widthPixels / metrics.density).toInt())
        }
    }
}
