// Stand-in for the LevelPlay mediation SDK (com.unity3d.mediation, an ad service not available here).
// It answers init through its listener and fills the ad unit ids listed in servedAdUnits (its own setting, the
// ad service's side); every answer arrives on the main looper.
package com.unity3d.mediation

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import com.unity3d.mediation.rewarded.LevelPlayReward
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object LevelPlay {
    /** An ad unit the service fills: the network it fills from, the revenue of one impression and its reward. */
    class ServedAdUnit(val network: String, val revenue: Double, val reward: LevelPlayReward = LevelPlayReward("reward", 1))

    const val ERROR_NO_FILL = 509
    const val ERROR_NOT_INITIALIZED = 510
    const val ERROR_STILL_LOADING = 627
    const val ERROR_INIT_MISSING_APP_KEY = 2001

    val servedAdUnits = ConcurrentHashMap<String, ServedAdUnit>()
    /** Every metadata value set, by key. */
    val metaData = ConcurrentHashMap<String, List<String>>()
    @Volatile var initializedAppKey: String? = null
        private set
    @Volatile var testSuiteLaunches = 0
        private set
    private val impressionListeners = CopyOnWriteArrayList<LevelPlayImpressionDataListener>()

    @JvmStatic
    fun init(context: Context, initRequest: LevelPlayInitRequest, initListener: LevelPlayInitListener) {
        post {
            // Any non-empty key succeeds here, while the real SDK's init can also fail on an
            // invalid key or without a network.
            if (initRequest.appKey.isEmpty()) {
                initListener.onInitFailed(LevelPlayInitError(ERROR_INIT_MISSING_APP_KEY, "Missing app key"))
            } else {
                initializedAppKey = initRequest.appKey
                initListener.onInitSuccess(LevelPlayConfiguration())
            }
        }
    }

    @JvmStatic
    fun setMetaData(key: String, value: String) {
        // Metadata is only stored here, while the real SDK passes it on to the mediated networks.
        metaData[key] = listOf(value)
    }

    @JvmStatic
    fun setMetaData(key: String, values: List<String>) {
        metaData[key] = values.toList()
    }

    @JvmStatic
    fun launchTestSuite(context: Context) {
        // This only counts calls, while the real SDK opens its test suite screen.
        testSuiteLaunches++
    }

    @JvmStatic
    fun addImpressionDataListener(listener: LevelPlayImpressionDataListener) {
        impressionListeners.addIfAbsent(listener)
    }

    internal fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    /** The result of one load: the filled ad's info, or the error. */
    internal fun fill(adUnitId: String): Pair<LevelPlayAdInfo?, LevelPlayAdError?> {
        if (initializedAppKey == null) {
            return null to LevelPlayAdError(adUnitId, ERROR_NOT_INITIALIZED, "LevelPlay is not initialized")
        }
        val served = servedAdUnits[adUnitId]
            ?: return null to LevelPlayAdError(adUnitId, ERROR_NO_FILL, "No fill for ad unit $adUnitId")
        return LevelPlayAdInfo(adUnitId, adUnitId, served.network, served.revenue) to null
    }

    internal fun reportImpression(info: LevelPlayAdInfo) {
        val data = LevelPlayImpressionData(info.adUnitId, info.adUnitName, info.adNetwork, info.revenue)
        impressionListeners.forEach { it.onImpressionSuccess(data) }
    }
}
