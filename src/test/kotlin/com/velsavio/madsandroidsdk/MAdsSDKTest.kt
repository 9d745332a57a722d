/*
 * Runs MAdsSDK.initialize against MAdsLocalServer instances that serve a config written for each
 * test, then drives ads through the plugin wrapper by format id: 1 banner, 2 interstitial, 4
 * rewarded, 5 mrec, and 3 and 6 unknown. HttpHandler's redirect property decides where the SDK's
 * requests go, so server() and freePort() both rewrite it before a test starts the SDK. Recorder
 * flattens each callback into a string in events, and settle() pumps the main looper until a
 * condition holds. setUp resets the LevelPlay stub, the wrapper's formats and its listener, and
 * tearDown closes every server a test started.
 */
package com.velsavio.madsandroidsdk

import android.app.Activity
import android.os.Looper
import android.view.View
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import com.unity3d.mediation.rewarded.LevelPlayReward
import com.velsavio.madsandroidsdk.base.listener.FailureReason
import com.velsavio.madsandroidsdk.base.listener.InitializationFailure
import com.velsavio.madsandroidsdk.config.Configs
import com.velsavio.madsandroidsdk.config.LiveOpsConfig
import com.velsavio.madsandroidsdk.events.helper.ConfigResponseTimeReporter
import com.velsavio.madsandroidsdk.events.helper.ImpressionLostReporter
import com.velsavio.madsandroidsdk.events.helper.NoConfigReporter
import com.velsavio.madsandroidsdk.parameters.Segmentation
import com.velsavio.madsandroidsdk.utils.MediationUtils
import com.velsavio.madsunityplugin.MAdsAdsAdEventCallback
import com.velsavio.madsunityplugin.MAdsAdsManagementWrapper as Wrapper
import com.velsavio.oneringandroid.network.HttpHandler
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.mads.MAdsLocalServer
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class MAdsSDKTest {
    /**
     * TemporaryFolder gives each test its own config files and deletes them afterwards.
     */
    @get:Rule val folder = TemporaryFolder()
    private lateinit var activity: Activity
    /**
     * Holds every server started during a test so tearDown can close them all, including ones a
     * test opened mid-way.
     */
    private val servers = mutableListOf<MAdsLocalServer>()
    /**
     * Recorder appends here in callback order; tests clear the list to check only the events that
     * follow.
     */
    private val events = mutableListOf<String>()

    /**
     * Each call writes a new file; segment, duration and sample rate are the only parts a test
     * changes. The interstitial part has i1 with value 2.0, i2 with 1.0 and post-bid unit i3 at 50
     * percent, which the interstitial test relies on.
     */
    private fun config(segment: String = "test", duration: Double = 10.0, sampleRate: Int = 100) = folder.newFile().apply {
        writeText("""{"segment":"$segment","ironsource_app_key":"lp-key","settings":{"duration":$duration,"data_dog_sample_rate":$sampleRate},
            "banner":{"standard_ad_units":[{"ad_unit_id":"b1","value":0.5}]},
            "interstitial":{"standard_ad_units":[{"ad_unit_id":"i1","value":2.0},{"ad_unit_id":"i2","value":1.0}],"post_bid_ad_unit":{"ad_unit_id":"i3","percentage":50}},
            "rewarded_video":{"standard_ad_units":[{"ad_unit_id":"r1","value":3.0}]},
            "mrec":{"standard_ad_units":[{"ad_unit_id":"m1","value":1.0}]}}""")
    }

    /**
     * Registers the server for tearDown and redirects requests to it; an explicit port lets a test
     * open a server on a port that freePort handed out earlier.
     */
    private fun server(file: File = config(), port: Int = 0) = MAdsLocalServer(KEY, file, port).also {
        servers += it
        System.setProperty(HttpHandler.REDIRECT_PROPERTY, it.baseUrl)
    }

    /**
     * Binding port 0 picks a free port and closes it at once, so requests sent there are refused
     * until a server is started on it; the redirect points there in the meantime.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }.also {
        System.setProperty(HttpHandler.REDIRECT_PROPERTY, "http://127.0.0.1:$it")
    }

    /**
     * Both callbacks store a success, so getOrThrow never throws: null means initialized, and a
     * value is the failure reported. whileWaiting runs on every settle pass, letting a test act
     * while initialization is still in progress.
     */
    private fun start(key: String = KEY, segmentation: Segmentation? = null, whileWaiting: () -> Unit = {}): InitializationFailure? {
        var result: Result<InitializationFailure?>? = null
        MAdsSDK.initialize(activity, key, segmentation, { result = Result.success(null) }, { result = Result.success(it) })
        settle { whileWaiting(); result != null }
        return result!!.getOrThrow()
    }

    private fun settle(condition: () -> Boolean = { true }) {
        // Capped at 15 seconds; on timeout the assertion below fails with "timed out" instead of
        // hanging the run.
        val end = System.currentTimeMillis() + 15_000
        do {
            // Posted main-thread work runs only when the shadow looper is idled here, and the
            // sleep gives background network threads time to move on.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        } while (!condition() && System.currentTimeMillis() < end)
        // The do-while runs at least one pass, so the default condition just flushes the looper
        // once.
        assertTrue("timed out", condition())
    }

    /**
     * Messages logged under the "MAds" tag, which the cache and retry tests search.
     */
    private fun logs() = ShadowLog.getLogsForTag("MAds").map { it.msg }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        LevelPlay.servedAdUnits.clear()
        // Serves b1, i1, i3, r1 and m1 from "Net" with revenue 0.01 and a reward of 5 gems; i2 is
        // left out, so one interstitial unit fails to load.
        listOf("b1", "i1", "i3", "r1", "m1").forEach { LevelPlay.servedAdUnits[it] = LevelPlay.ServedAdUnit("Net", 0.01, LevelPlayReward("gems", 5)) }
        // Releases every known format, so ads loaded by an earlier test cannot be ready here.
        listOf(1, 2, 4, 5).forEach { Wrapper.release(it) }
        Wrapper.setAdEventListener(Recorder(events))
        // Flushes any main-thread work that building the activity or setting the listener posted.
        settle()
    }

    @After
    fun tearDown() = servers.forEach { it.close() }

    @Test
    fun initializeLoadsTheConfigWithSegmentsThenStartsLevelPlay() {
        val server = server()
        val user = mapOf("level" to JsonPrimitive(7), "platform" to JsonPrimitive("ios"))
        // Initialization succeeds, and the segmentation fields travel in the body of the config
        // request.
        assertEquals(null, start(segmentation = Segmentation(user)))
        assertSame(activity, MediationUtils.context)
        assertEquals("lp-key", LevelPlay.initializedAppKey)
        // The parsed config keeps the two standard interstitial units in file order.
        assertEquals(listOf("i1", "i2"), Configs.config!!.interstitial!!.standardAdUnits!!.map { it.adUnitId })
        val body = Json.parseToJsonElement(server.received("/configs/$KEY/latest/config-v1.json").single().body).jsonObject
        // level stays a JSON number, so its text is 7 without quotes.
        assertEquals("7", body["level"].toString())
        // The SDK writes its own platform, "android", over the "ios" given in the segmentation.
        assertEquals("android", body["platform"]!!.jsonPrimitive.content)
    }

    @Test
    fun networkConfigWinsOverTheCacheAndIsCached() {
        server(config("first"))
        start()
        // Closing the first server means the second start can only be answered by the server with
        // the "fresh" config.
        servers.single().close()
        server(config("fresh"))
        start()
        assertEquals("fresh", Configs.config!!.segment)
        // The cache file is named "mads_config" followed by the app key, in the app's files
        // folder.
        val cached = File(activity.filesDir, "mads_config$KEY").readText()
        assertEquals("fresh", Json.decodeFromString<LiveOpsConfig>(cached).segment)
        assertTrue(logs().any { it.contains("Cached Configuration Fetched") })
        // No log reports a config taken from the cache, so the network result was used both times.
        assertFalse(logs().any { it.contains("From Cache: true") })
    }

    @Test
    fun withTheServerDownTheCacheIsUsedOnceItsTimeoutPasses() {
        // Only the cache is present, written with duration 0.8, and freePort leaves nothing
        // answering.
        File(activity.filesDir, "mads_config$KEY").writeText(config("cached", duration = 0.8).readText())
        val port = freePort()
        val begin = System.currentTimeMillis()
        assertEquals(null, start())
        // The cached config is used only after at least 800 ms, matching duration 0.8 read as
        // seconds.
        assertTrue(System.currentTimeMillis() - begin >= 800)
        assertEquals("cached", Configs.config!!.segment)
        assertTrue(logs().any { it.contains("From Cache: true") })
        // the requests stop once the cache has won
        val server = server(config("late"), port)
        Thread.sleep(2500)
        assertEquals(emptyList<Any>(), server.received)
    }

    @Test
    fun anEmptyAppKeyFailsAtOnce() {
        // The empty key is refused at once, so this test needs no server.
        assertEquals(InitializationFailure(FailureReason.InvalidAppKey, "The MAds AppKey has no value"), start(key = ""))
    }

    @Test
    fun requestsAreRetriedUntilTheServerAnswers() {
        val port = freePort()
        var server: MAdsLocalServer? = null
        assertEquals(null, start {
            // Opens a server on the refused port once, after the first retry is logged.
            if (server == null && logs().any { it.contains("Retrying in") }) server = server(port = port)
        })
        // Exactly one config request reaches the server, while at least two requests were logged,
        // the earlier ones refused.
        assertEquals(1, server!!.received("/configs/$KEY/latest/config-v1.json").size)
        assertTrue(logs().count { it.contains("Requesting Configuration") } >= 2)
    }

    @Test
    fun withoutCacheOrServerTheLoadFailsAfterItsAttempts() {
        freePort()
        // With nothing to answer and no cache, initialization fails with a message naming five
        // attempts.
        assertEquals(InitializationFailure(FailureReason.LiveOpsConfigurationUnavailable, "Failed to obtain a configuration in 5 attempts"), start())
    }

    @Test
    fun interstitialLoadsEveryAdUnitAndShowsTheBestWithItsRevenue() {
        server()
        start()
        // One load call on format 2 requests i1, i2 and post-bid unit i3.
        assertTrue(Wrapper.loadAd(2))
        settle { !Wrapper.isLoading(2) }
        // i2 is not served in setUp, so it fails with 509, while i1 and i3 load from "Net".
        assertEquals(listOf("2 onAdLoaded i1 Net", "2 onAdFailedToLoad 509 - No fill for ad unit i2", "2 onAdLoaded i3 Net"), events)
        // While i3 is loaded the best value is 3.0; after i3 is shown it drops to 2.0, which is
        // i1's configured value.
        assertEquals(3.0, Wrapper.getBestAdValue(2), 0.0)
        events.clear()
        assertTrue(Wrapper.showAd(2, "menu", null))
        settle()
        // The shown unit is i3, reported with post-bid percentage 50.0 and the served revenue 0.01
        // in USD.
        assertEquals(listOf("2 onAdShown i3 menu 50.0", "2 onAdImpressionRegistered i3 menu USD 0.01 50.0", "2 onAdDismissed i3 menu"), events)
        assertEquals(2.0, Wrapper.getBestAdValue(2), 0.0)
    }

    @Test
    fun rewardedShowPassesTheRewardTokenAndRewards() {
        server()
        start()
        Wrapper.loadAd(4)
        settle { Wrapper.isReady(4) }
        // An empty entry point and a server-params map are passed to the rewarded show.
        Wrapper.showAd(4, "", hashMapOf("user" to "9"))
        settle()
        // The map's entry reaches LevelPlay as "user=9" under LevelPlay_Rewarded_Server_Params.
        assertEquals(listOf("user=9"), LevelPlay.metaData["LevelPlay_Rewarded_Server_Params"])
        // The empty entry point leaves a double space in each string, and the reward arrives
        // between the impression and the dismissal.
        assertEquals(listOf("4 onAdLoaded r1 Net", "4 onAdShown r1  0.0", "4 onAdImpressionRegistered r1  USD 0.01 0.0",
            "4 onAdRewarded r1 ", "4 onAdDismissed r1 "), events)
        // Once dismissed, the rewarded format no longer reports showing.
        assertFalse(Wrapper.isShowing(4))
    }

    @Test
    fun bannerAndMrecLoadShowHideAndRemove() {
        server()
        start()
        Wrapper.loadBanner(1, 0, 0f)
        Wrapper.loadAd(5)
        settle { Wrapper.isReady(1) && Wrapper.isReady(5) }
        // A loaded banner stays hidden until showBanner is called.
        assertFalse(Wrapper.isBannerVisible(1))
        Wrapper.showBanner(1, "home", 0, 0f, 0f, 0f)
        settle()
        assertTrue(Wrapper.isBannerVisible(1))
        // The banner reports 320 by 50 and the mrec 300 by 250.
        assertArrayEquals(intArrayOf(320, 50), Wrapper.getBannerSize(1))
        assertArrayEquals(intArrayOf(300, 250), Wrapper.getBannerSize(5))
        // The banner view is added as the first child of the activity's content view.
        val view = activity.requireViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as LevelPlayBannerAdView
        // One click gives clicked, expanded and collapsed events, in that order.
        view.performClick()
        Wrapper.setBannerVisible(1, false)
        settle()
        assertEquals(View.GONE, view.visibility)
        // Hiding the banner sets its view to GONE and pauses auto refresh.
        assertTrue(view.isAutoRefreshPaused)
        assertEquals(listOf("1 onAdLoaded b1 Net", "5 onAdLoaded m1 Net", "1 onAdShown b1 home 0.0",
            "1 onAdImpressionRegistered b1 home USD 0.01 0.0", "1 onAdClicked b1 home", "1 onAdExpanded b1 home",
            "1 onAdCollapsed b1 home"), events)
        assertTrue(Wrapper.removeBanner(1))
        settle()
        // Removing the banner detaches its view and leaves format 1 not ready.
        assertEquals(null, view.parent)
        assertFalse(Wrapper.isReady(1))
    }

    @Test
    fun showBeforeReadyFails() {
        server()
        start()
        // No loadAd came first, so the show fails and reports i1, the first standard unit in the
        // config.
        Wrapper.showAd(2, "shop", null)
        settle()
        assertEquals(listOf("2 onAdShowFailed i1 shop:  The ad is not ready to be displayed"), events)
    }

    @Test
    fun anUnknownFormatIdFallsBack() {
        // Without start(), ids 3 and 6 match no format, and every call returns false, an empty
        // size or 0.0 instead of throwing.
        assertFalse(Wrapper.loadAd(3))
        assertFalse(Wrapper.showAd(3, "x", null))
        assertFalse(Wrapper.loadBanner(3, 0, 0f))
        assertFalse(Wrapper.showBanner(6, "x", 0, 0f, 0f, 0f))
        assertFalse(Wrapper.removeBanner(3))
        assertArrayEquals(intArrayOf(), Wrapper.getBannerSize(3))
        assertEquals(0.0, Wrapper.getBestAdValue(3), 0.0)
        assertFalse(Wrapper.isReady(3) || Wrapper.isLoading(3) || Wrapper.isShowing(3) || Wrapper.isBannerVisible(3))
    }

    @Test
    fun reportersSendSampledEventsToTheBackend() {
        // A sample rate of 0 in the config decides which reporter events are sent.
        val server = server(config(sampleRate = 0))
        start()
        NoConfigReporter().report()
        ImpressionLostReporter().report()
        ConfigResponseTimeReporter(0.25, false, "seg").report()
        val sent = { server.received(MAdsLocalServer.EVENTS_PATH).map { Json.parseToJsonElement(it.body).jsonObject } }
        // Waits until the response-time event tagged with segment "seg" arrives.
        settle { sent().any { it["parameters"]!!.jsonObject["source"]?.jsonPrimitive?.content == "seg" } }
        // Gives any other events time to arrive before the absence check below.
        Thread.sleep(300)
        val names = sent().map { it["name"]!!.jsonPrimitive.content }
        // With sample rate 0, NoConfig and ImpressionLost are not sent, while the response-time
        // event still is.
        assertFalse(names.contains("NoConfig") || names.contains("ImpressionLost"))
        val timed = sent().single { it["parameters"]!!.jsonObject["source"]?.jsonPrimitive?.content == "seg" }
        // 0.25 seconds is sent as 250000 microseconds, written as a JSON number.
        assertEquals("250000", timed["parameters"]!!.jsonObject["microseconds"].toString())
    }

    private class Recorder(private val events: MutableList<String>) : MAdsAdsAdEventCallback {
        /**
         * Joins the parts with single spaces, so an empty entry point gives a double space and
         * doubles print as 50.0.
         */
        private fun add(vararg parts: Any) { events += parts.joinToString(" ") }
        override fun onAdLoaded(adFormatId: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String) =
            add(adFormatId, "onAdLoaded", adUnitId, networkName)
        override fun onAdFailedToLoad(adFormatId: Int, requestId: String, error: String) = add(adFormatId, "onAdFailedToLoad", error)
        override fun onAdShown(adFormatId: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String, entryPointId: String, postBidPercentage: Double) =
            add(adFormatId, "onAdShown", adUnitId, entryPointId, postBidPercentage)
        override fun onAdShowFailed(adFormatId: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String, entryPointId: String, error: String) =
            add(adFormatId, "onAdShowFailed", adUnitId, "$entryPointId:", error)
        override fun onAdClicked(adFormatId: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String, entryPointId: String) =
            add(adFormatId, "onAdClicked", adUnitId, entryPointId)
        override fun onAdCollapsed(adFormatId: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String, entryPointId: String) =
            add(adFormatId, "onAdCollapsed", adUnitId, entryPointId)
        override fun onAdDismissed(adFormatId: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String, entryPointId: String) =
            add(adFormatId, "onAdDismissed", adUnitId, entryPointId)
        override fun onAdExpanded(adFormatId: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String, entryPointId: String) =
            add(adFormatId, "onAdExpanded", adUnitId, entryPointId)
        override fun onAdRewarded(adFormatId: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String, entryPointId: String) =
            add(adFormatId, "onAdRewarded", adUnitId, entryPointId)
        override fun onAdImpressionRegistered(adFormatId: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String, entryPointId: String, currency: String, revenue: Double, postBidPercentage: Double) =
            add(adFormatId, "onAdImpressionRegistered", adUnitId, entryPointId, currency, revenue, postBidPercentage)
    }

    private companion object {
        /**
         * Used as the key to initialize and also appears in the config request path and the cache
         * file name.
         */
        const val KEY = "app-key"
    }
}
