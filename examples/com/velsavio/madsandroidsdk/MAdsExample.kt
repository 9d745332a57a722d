/*
 * Runs the SDK end to end inside a Robolectric test that main starts through JUnitCore. The
 * command-line arguments travel in a system property because JUnit creates the test class itself.
 * The test points the backend at a local server or at an unused port, and seeds
 * LevelPlay.servedAdUnits with the units to fill. It then initializes MAdsSDK and calls
 * MAdsAdsManagementWrapper one step at a time, running the main looper after each call. Because of
 * that, the events PrintingCallback prints appear under the step that caused them. Last, it sums
 * up the requests the server received.
 */
package com.velsavio.madsandroidsdk

import android.app.Activity
import android.os.Looper
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.rewarded.LevelPlayReward
import com.velsavio.madsandroidsdk.config.Configs
import com.velsavio.madsandroidsdk.config.LiveOpsConfig
import com.velsavio.madsandroidsdk.parameters.Segmentation
import com.velsavio.madsunityplugin.MAdsAdsAdEventCallback
import com.velsavio.madsunityplugin.MAdsAdsManagementWrapper
import com.velsavio.oneringandroid.network.HttpHandler
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.mads.MAdsLocalServer
import java.io.File
import java.net.ServerSocket
import kotlin.system.exitProcess

/**
 * Does the Unity side's part under Robolectric: starts the SDK with an app key against the local server (or,
 * with "offline", with no server at all), then drives every format through MAdsAdsManagementWrapper and prints
 * each event. The app's files (the cached config) are kept in <tmp>/mads-example-files between runs.
 *
 * Args: <config.json> <appKey> [offline]
 */
fun main(args: Array<String>) {
    runUnderRobolectric(MAdsExampleRun::class.java, ARGS_PROPERTY, args)
}

/**
 * Runs [runClass], a Robolectric test class, with [args] handed on in the system property [argsProperty],
 * prints its failures and exits.
 */
internal fun runUnderRobolectric(runClass: Class<*>, argsProperty: String, args: Array<String>): Nothing {
    // This is set before runClasses, so it is already in place when the Robolectric runner for
    // runClass starts.
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    // run() splits on the same newline, so an argument that contains a newline arrives there as
    // two.
    System.setProperty(argsProperty, args.joinToString("\n"))
    val result = JUnitCore.runClasses(runClass)
    // Each failure's full trace is printed here, because exitProcess follows and nothing else
    // would report it.
    result.failures.forEach { println(it.trace) }
    // The exit code is 0 only when every test passed and 1 otherwise; the Nothing return type
    // comes from exitProcess.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

private const val ARGS_PROPERTY = "mads.example.args"

@RunWith(RobolectricTestRunner::class)
class MAdsExampleRun {
    /**
     * This folder outlives each Robolectric run. Its files are copied into the fresh filesDir
     * before initialize and copied back after it, so a config cached by one run is still there in
     * the next.
     */
    private val keptFiles = File(System.getProperty("java.io.tmpdir"), "mads-example-files")

    @Test
    fun run() {
        val args = System.getProperty(ARGS_PROPERTY).split("\n")
        val configFile = File(args[0])
        val appKey = args[1]
        // Only a third argument of exactly "offline" skips the server; any other value, or none,
        // starts one.
        val server = if (args.getOrNull(2) == "offline") null else MAdsLocalServer(appKey, configFile)
        // With no server, binding port 0 gets a free port from the OS, and the socket is closed at
        // once. The backend URL then names a port that nothing in this run listens on.
        val backend = server?.baseUrl ?: "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        System.setProperty(HttpHandler.REDIRECT_PROPERTY, backend)
        println("Backends at $backend (${if (server == null) "no server running" else "local server with ${configFile.name}"})")

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // listFiles returns null when the folder doesn't exist yet, as on a first run, so nothing
        // is copied; files already present are overwritten.
        keptFiles.listFiles()?.forEach { it.copyTo(File(activity.filesDir, it.name), true) }

        // the ad service's side: the ad units it fills, with the revenue of one impression
        LevelPlay.servedAdUnits["banner-main"] = LevelPlay.ServedAdUnit("NetworkA", 0.0004)
        LevelPlay.servedAdUnits["inter-high"] = LevelPlay.ServedAdUnit("NetworkB", 0.008)
        LevelPlay.servedAdUnits["inter-post-bid"] = LevelPlay.ServedAdUnit("NetworkC", 0.0088)
        // Only this unit carries a reward, 50 coins, which PrintingCallback.onAdRewarded looks up
        // to print.
        LevelPlay.servedAdUnits["rewarded-main"] = LevelPlay.ServedAdUnit("NetworkA", 0.012, LevelPlayReward("coins", 50))
        LevelPlay.servedAdUnits["mrec-main"] = LevelPlay.ServedAdUnit("NetworkB", 0.0015)

        // The listener is set before initialize and before every step below, so PrintingCallback
        // receives the events of all of them.
        MAdsAdsManagementWrapper.setAdEventListener(PrintingCallback)
        var started: String? = null
        // Either callback sets started, and that ends the wait below.
        MAdsSDK.initialize(activity, appKey, Segmentation(mapOf("player_level" to JsonPrimitive(12))),
            { started = "initialized" }, { started = "failed: $it" })
        // If neither callback runs within 15 s, started stays null and the next print shows "SDK
        // null".
        settle { started != null }
        // Only the MAds-tagged log lines that mention LiveOps are shown, indented under the start.
        ShadowLog.getLogsForTag("MAds").filter { "LiveOps" in it.msg }.forEach { println("  log: ${it.msg}") }
        // Configs.config is encoded as a nullable type, so a missing config prints as null instead
        // of failing.
        println("SDK $started; config in use: " + Json.encodeToString<LiveOpsConfig?>(Configs.config))
        // Copying back after initialize, and creating the folder on first use, keeps whatever the
        // SDK wrote for the next run.
        activity.filesDir.listFiles()?.forEach { it.copyTo(File(keptFiles.apply { mkdirs() }, it.name), true) }

        val wrapper = MAdsAdsManagementWrapper
        // Each step prints its call and result ("done" for Unit), followed by the events that its
        // looper pass delivered.
        step("loadAd(2)") { wrapper.loadAd(2) }
        step("showAd(2, \"level_end\", null)") { wrapper.showAd(2, "level_end", null) }
        step("loadAd(4)") { wrapper.loadAd(4) }
        step("showAd(4, \"double_coins\", {user=42})") { wrapper.showAd(4, "double_coins", hashMapOf("user" to "42")) }
        // This reads LevelPlay's metadata directly after the rewarded show and prints the server
        // params entry as LevelPlay holds it.
        println("  LevelPlay reward server params: ${LevelPlay.metaData["LevelPlay_Rewarded_Server_Params"]}")
        step("loadBanner(1, standard, 0)") { wrapper.loadBanner(1, 0, 0f) }
        step("showBanner(1, \"menu\", bottom center)") { wrapper.showBanner(1, "menu", 7, 0f, 0f, 0f) }
        step("getBannerSize(1)") { wrapper.getBannerSize(1).toList() }
        step("setBannerVisible(1, false)") { wrapper.setBannerVisible(1, false) }
        step("isBannerVisible(1)") { wrapper.isBannerVisible(1) }
        step("removeBanner(1)") { wrapper.removeBanner(1) }
        step("loadAd(5)") { wrapper.loadAd(5) }
        step("isReady(2), isReady(4), isReady(5)") { listOf(wrapper.isReady(2), wrapper.isReady(4), wrapper.isReady(5)) }
        step("getBestAdValue(2), getBestAdValue(5)") { listOf(wrapper.getBestAdValue(2), wrapper.getBestAdValue(5)) }
        // isReady(2) is asked again after release(2), so the output shows what release changed.
        step("release(2)") { wrapper.release(2) }
        step("isReady(2)") { wrapper.isReady(2) }
        step("loadAd(3)") { wrapper.loadAd(3) }

        if (server != null) {
            var count = -1
            // This waits until the server's request count stops changing. count starts at -1, so
            // the first check always fails; each check then records the size and sleeps 300 ms.
            // For example, sizes 3, 5, 5 end the wait on the third check, and the 15 s limit ends
            // it in any case.
            settle { (count == server.received.size).also { count = server.received.size; Thread.sleep(300) } }
            println("Server received:")
            // Requests are grouped by method, path and status and then counted, so three identical
            // posts print once with x3.
            server.received.groupBy { "${it.method} ${it.path} -> ${it.status}" }.forEach { (request, all) -> println("  $request x${all.size}") }
            // Re-encoding compacts each body, so the text search for "name":" doesn't depend on
            // the sender's spacing. Only the first name in each body is taken.
            val names = server.received(MAdsLocalServer.EVENTS_PATH).map { Json.parseToJsonElement(it.body).toString().substringAfter("\"name\":\"").substringBefore('"') }
            println("  events: ${names.groupingBy { it }.eachCount()}")
            server.close()
        }
    }

    /**
     * settle() with its default condition makes one looper pass, so events posted by the call are
     * printed before the next step prints.
     */
    private fun step(call: String, action: () -> Any) {
        println("> $call -> ${action().let { if (it == Unit) "done" else it }}")
        settle()
    }

    // runs the main looper until the condition holds, for at most 15 s
    private fun settle(condition: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + 15_000
        // The do-while makes at least one idle pass even when the condition already holds, and
        // step relies on that.
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (!condition() && System.currentTimeMillis() < end)
    }
}

/**
 * Prints each ad event as one indented line tagged with its format id, keeping only the fields
 * that tell the events apart.
 */
private object PrintingCallback : MAdsAdsAdEventCallback {
    private fun print(event: String, format: Int, details: String) = println("  [format $format] $event $details")

    override fun onAdLoaded(adFormatId: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String) =
        print("onAdLoaded", adFormatId, "$adUnitId via $networkName")
    override fun onAdFailedToLoad(adFormatId: Int, requestId: String, error: String) =
        print("onAdFailedToLoad", adFormatId, error)
    override fun onAdShown(adFormatId: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String, entryPointId: String, postBidPercentage: Double) =
        print("onAdShown", adFormatId, "$adUnitId at '$entryPointId' post-bid $postBidPercentage%")
    override fun onAdShowFailed(adFormatId: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String, entryPointId: String, error: String) =
        print("onAdShowFailed", adFormatId, "$adUnitId at '$entryPointId': $error")
    override fun onAdClicked(adFormatId: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String, entryPointId: String) =
        print("onAdClicked", adFormatId, adUnitId)
    override fun onAdCollapsed(adFormatId: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String, entryPointId: String) =
        print("onAdCollapsed", adFormatId, adUnitId)
    override fun onAdDismissed(adFormatId: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String, entryPointId: String) =
        print("onAdDismissed", adFormatId, adUnitId)
    override fun onAdExpanded(adFormatId: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String, entryPointId: String) =
        print("onAdExpanded", adFormatId, adUnitId)
    /**
     * The printed reward is the one this run put in servedAdUnits for the unit, and null when the
     * unit isn't there; it is not taken from the event.
     */
    override fun onAdRewarded(adFormatId: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String, entryPointId: String) =
        print("onAdRewarded", adFormatId, "$adUnitId at '$entryPointId' (LevelPlay granted ${LevelPlay.servedAdUnits[adUnitId]?.reward?.let { "${it.amount} ${it.name}" }})")
    override fun onAdImpressionRegistered(adFormatId: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String, entryPointId: String, currency: String, revenue: Double, postBidPercentage: Double) =
        print("onAdImpressionRegistered", adFormatId, "$adUnitId $revenue $currency from $networkName")
}
