/*
 * Runs the SDK's privacy, network-history, test-suite and Amazon calls inside a Robolectric test
 * started by runUnderRobolectric, against a local server that always runs. Each call's effect is
 * printed from where the run looks for it: LevelPlay's metadata and test-suite count, AdSettings'
 * data processing fields, AdRegistration's fields, and the requests the server recorded. The steps
 * run in a fixed order. The test suite is launched once before initialize and once after it.
 */
package com.velsavio.madsandroidsdk

import android.app.Activity
import android.os.Looper
import com.amazon.device.ads.AdRegistration
import com.facebook.ads.AdSettings
import com.unity3d.mediation.LevelPlay
import com.velsavio.madsandroidsdk.privacy.DataProtectionPolicyCOPPA
import com.velsavio.madsandroidsdk.privacy.DataProtectionPolicyGDPR
import com.velsavio.madsandroidsdk.privacy.networkdeletion.RegisterHistoryRequest
import com.velsavio.oneringandroid.network.HttpHandler
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.mads.MAdsLocalServer
import java.io.File

/**
 * Calls the privacy, network-history, test-suite and Amazon starts of MAdsSDK under Robolectric, against the
 * local server, and prints what LevelPlay, the Meta and Amazon stand-ins and the server received.
 *
 * Args: <config.json> <appKey> <userId> <amazonKey>
 */
fun main(args: Array<String>) {
    runUnderRobolectric(MAdsPrivacyExampleRun::class.java, PRIVACY_ARGS_PROPERTY, args)
}

private const val PRIVACY_ARGS_PROPERTY = "mads.privacy.example.args"

@RunWith(RobolectricTestRunner::class)
class MAdsPrivacyExampleRun {
    @Test
    fun run() {
        // Destructuring needs all four lines, so with fewer arguments the run throws before
        // anything starts.
        val (configPath, appKey, userId, amazonKey) = System.getProperty(PRIVACY_ARGS_PROPERTY).split("\n")
        // Unlike MAdsExampleRun there is no offline mode here: the server always starts.
        val server = MAdsLocalServer(appKey, File(configPath))
        System.setProperty(HttpHandler.REDIRECT_PROPERTY, server.baseUrl)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        // The suite is launched once before initialize and once after it, so the two printed
        // counts show whether the first call launched anything.
        MAdsSDK.launchTestSuite()
        println("launchTestSuite() before initialize -> LevelPlay test suite launches: ${LevelPlay.testSuiteLaunches}")
        var started: String? = null
        MAdsSDK.initialize(activity, appKey, null, { started = "initialized" }, { started = "failed: $it" })
        settle { started != null }
        println("initialize(\"$appKey\") -> $started")
        MAdsSDK.launchTestSuite()
        println("launchTestSuite() -> LevelPlay test suite launches: ${LevelPlay.testSuiteLaunches}")

        for (policy in listOf(DataProtectionPolicyGDPR(true), DataProtectionPolicyCOPPA(false))) {
            for (protection in listOf(true, false)) {
                // Clearing before each call means the printed metadata is only what that call set;
                // the two loops cover four combinations.
                LevelPlay.metaData.clear()
                MAdsSDK.setChildrenPrivacyProtection(protection, policy)
                println("setChildrenPrivacyProtection($protection, ${policy.javaClass.simpleName}" +
                        "(family=${policy.ironSourceGoogleFamilySDKEnabled})) -> LevelPlay metadata:")
                // Sorting by key keeps the printed order the same from run to run.
                LevelPlay.metaData.toSortedMap().forEach { (key, values) -> println("  $key = ${values.joinToString()}") }
            }
        }

        for (optOut in listOf(true, false)) {
            MAdsSDK.setDoNotSell(optOut)
            println("setDoNotSell($optOut) -> Meta data processing options ${AdSettings.dataProcessingOptions?.toList()}" +
                    ", country ${AdSettings.dataProcessingCountry}, state ${AdSettings.dataProcessingState}")
        }

        val request = RegisterHistoryRequest(appKey, userId, listOf("Facebook", "UnityAds"))
        // runBlocking waits for the call to finish before the response is read.
        val response = runBlocking { MAdsSDK.registerNetworkHistory(request) }
        println("registerNetworkHistory($request) -> HTTP ${response.responseCode}; server recorded:")
        // Only the requests recorded at the network-history path are listed, with their bodies.
        server.received(MAdsLocalServer.NETWORK_HISTORY_PATH).forEach { println("  ${it.method} ${it.path}: ${it.body}") }

        MAdsSDK.initializeAmazon(activity, amazonKey, debugLogs = true, testMode = false)
        println("initializeAmazon(\"$amazonKey\", debugLogs=true, testMode=false) -> Amazon registration: " +
                "key ${AdRegistration.appKey}, context ${AdRegistration.context?.javaClass?.simpleName}, " +
                "MRAID ${AdRegistration.mraidSupportedVersions?.toList()} ${AdRegistration.mraidPolicy}, " +
                "logging ${AdRegistration.loggingEnabled}, testing ${AdRegistration.testingEnabled}")
        server.close()
    }

    // runs the main looper until the condition holds, for at most 15 s
    private fun settle(condition: () -> Boolean) {
        // This is the same looper wait as in MAdsExampleRun: at least one pass and at most 15 s.
        val end = System.currentTimeMillis() + 15_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (!condition() && System.currentTimeMillis() < end)
    }
}
