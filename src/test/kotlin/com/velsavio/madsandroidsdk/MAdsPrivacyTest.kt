/*
 * Checks the privacy setters of MAdsSDK by reading what they leave in the static
 * LevelPlay.metaData and AdSettings state, then the network-history post, the test-suite launch
 * and initializeAmazon. That static state is shared by every test, so clear() resets it before
 * each one. The case without com.facebook classes loads the SDK's classes a second time in a class
 * loader that refuses them, and shows that setDoNotSell then changes nothing.
 */
package com.velsavio.madsandroidsdk

import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.MRAIDPolicy
import com.facebook.ads.AdSettings
import com.unity3d.mediation.LevelPlay
import com.velsavio.madsandroidsdk.privacy.DataProtectionPolicyCOPPA
import com.velsavio.madsandroidsdk.privacy.DataProtectionPolicyGDPR
import com.velsavio.madsandroidsdk.privacy.networkdeletion.RegisterHistoryRequest
import com.velsavio.madsandroidsdk.utils.MediationUtils
import com.velsavio.oneringandroid.network.HttpHandler
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.mads.MAdsLocalServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MAdsPrivacyTest {
    @Before
    fun clear() {
        // Without this reset, entries left by an earlier test would break the exact toMap
        // comparisons below.
        LevelPlay.metaData.clear()
        AdSettings.dataProcessingOptions = null
    }

    /** The entries of every regulation, then [more], each key with its one value. */
    private fun entries(vararg more: Pair<String, String>) = listOf("AdMob_MaxContentRating" to "G",
        "Meta_Mixed_Audience" to "true", "DT_IsChild" to "true", "InMobi_AgeRestricted" to "true", *more)
        .associate { it.first to listOf(it.second) }

    @Test
    fun childPrivacyUnderGdprSetsChildFlagsFamilyFlagAndGdprEntries() {
        // With protection on under GDPR, the map holds the entries every regulation sets, plus
        // AdMob_TFUA, the child and device-id flags, and Google_Family_Self_Certified_SDKS because
        // the family flag is on.
        MAdsSDK.setChildrenPrivacyProtection(true, DataProtectionPolicyGDPR(ironSourceGoogleFamilySDKEnabled = true))
        val expected = entries("AdMob_TFUA" to "true", "is_child_directed" to "true", "is_deviceid_optout" to "true",
            "Google_Family_Self_Certified_SDKS" to "true")
        assertEquals(expected, LevelPlay.metaData.toMap())
    }

    @Test
    fun coppaTakesCoppaEntriesAndFamilyFlagOffLeavesItUnset() {
        // With the family flag false, Google_Family_Self_Certified_SDKS is left out instead of
        // being set to "false". COPPA also replaces AdMob_TFUA with AdMob_TFCD and its per-network
        // entries, and Pangle_COPPA is the one entry with the value "1".
        MAdsSDK.setChildrenPrivacyProtection(true, DataProtectionPolicyCOPPA(ironSourceGoogleFamilySDKEnabled = false))
        val expected = entries("AdMob_TFCD" to "true", "UnityAds_coppa" to "true", "Chartboost_Coppa" to "true",
            "Mintegral_COPPA" to "true", "Pangle_COPPA" to "1", "Vungle_coppa" to "true",
            "is_child_directed" to "true", "is_deviceid_optout" to "true")
        assertEquals(expected, LevelPlay.metaData.toMap())
    }

    @Test
    fun protectionOffSetsOnlyTheChildFlag() {
        // With protection off, only is_child_directed is written, as "false"; neither the
        // regulation's entries nor the family flag appear, even though the family flag is enabled.
        MAdsSDK.setChildrenPrivacyProtection(false, DataProtectionPolicyGDPR(ironSourceGoogleFamilySDKEnabled = true))
        assertEquals(mapOf("is_child_directed" to listOf("false")), LevelPlay.metaData.toMap())
    }

    @Test
    fun doNotSellSetsLimitedDataUseOnMetaAndOptInClearsIt() {
        MAdsSDK.setDoNotSell(true)
        assertArrayEquals(arrayOf("LDU"), AdSettings.dataProcessingOptions)
        // Opting out sets the single "LDU" option, with both country and state set to 0.
        assertEquals(listOf(0, 0), listOf(AdSettings.dataProcessingCountry, AdSettings.dataProcessingState))
        MAdsSDK.setDoNotSell(false)
        // Opting back in leaves an empty options array, not null, and sets the country back to
        // null.
        assertArrayEquals(emptyArray<String>(), AdSettings.dataProcessingOptions)
        assertNull(AdSettings.dataProcessingCountry)
    }

    @Test
    fun doNotSellWithoutTheMetaClassDoesNothing() {
        // the SDK's classes again, in a loader where the Meta SDK is absent
        val loader = object : ClassLoader(javaClass.classLoader) {
            // Locking on the per-name class-loading lock matches ClassLoader's own locking, so two
            // threads cannot define the same class at once.
            override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
                // Any com.facebook class fails to load here however it is reached, as if that
                // library were absent.
                if (name.startsWith("com.facebook.")) throw ClassNotFoundException(name)
                // Everything outside com.velsavio, such as JDK and Kotlin classes, comes from the
                // parent, so only the SDK's own classes are duplicated.
                if (!name.startsWith("com.velsavio.")) return super.loadClass(name, resolve)
                // SDK classes are defined again from the parent's class-file bytes, so the classes
                // they refer to are resolved through this loader and hit the refusal above.
                // findLoadedClass hands back an earlier definition, because defining the same name
                // twice throws LinkageError.
                findLoadedClass(name) ?: parent.getResourceAsStream(name.replace('.', '/') + ".class")!!
                    .use { it.readBytes() }.let { defineClass(name, it, 0, it.size) }
            }
        }
        // This MAdsSDK is a different Class from the one the test imports, so it can be reached
        // only by reflection.
        val sdk = loader.loadClass(MAdsSDK::class.java.name)
        // A Kotlin object's methods are called on its INSTANCE field; that the call returns at all
        // shows setDoNotSell copes with the missing class.
        sdk.getMethod("setDoNotSell", Boolean::class.java).invoke(sdk.getField("INSTANCE").get(null), true)
        val network = loader.loadClass("com.velsavio.madsandroidsdk.mediation.Network")
        // The isolated Network enum has a single constant, and its provider class is null because
        // the com.facebook class cannot load.
        assertNull(network.getMethod("getDataProtectionProviderClass").invoke(network.enumConstants.single()))
        // The AdSettings that the test sees keeps the null that clear() gave it.
        assertNull(AdSettings.dataProcessingOptions)
    }

    @Test
    fun registerNetworkHistoryPostsTheRequestToTheBackend() {
        MAdsLocalServer("key", File("unused")).use { server ->
            System.setProperty(HttpHandler.REDIRECT_PROPERTY, server.baseUrl)
            val request = RegisterHistoryRequest("key", "user-1", listOf("Facebook", "UnityAds"))
            assertEquals(200, runBlocking { MAdsSDK.registerNetworkHistory(request) }.responseCode)
            // single() also checks that the request was posted exactly once.
            val received = server.received(MAdsLocalServer.NETWORK_HISTORY_PATH).single()
            // Decoding the body gives a request equal to the one sent, so every field survived
            // serialization.
            assertEquals(request, Json.decodeFromString<RegisterHistoryRequest>(received.body))
        }
    }

    @Test
    fun testSuiteLaunchesOnceTheContextIsSet() {
        val before = LevelPlay.testSuiteLaunches
        // With no context set, launchTestSuite does not reach LevelPlay, so only the second call
        // counts and the total rises by exactly one.
        MediationUtils.context = null
        MAdsSDK.launchTestSuite()
        MediationUtils.context = RuntimeEnvironment.getApplication()
        MAdsSDK.launchTestSuite()
        assertEquals(before + 1, LevelPlay.testSuiteLaunches)
    }

    @Test
    fun initializeAmazonRegistersTheKeyAndSettings() {
        MAdsSDK.initializeAmazon(RuntimeEnvironment.getApplication(), "amazon-key", debugLogs = true, testMode = false)
        assertEquals("amazon-key", AdRegistration.appKey)
        // The registration carries MRAID versions 1.0, 2.0 and 3.0 under the CUSTOM policy; below,
        // debugLogs sets logging and testMode sets testing.
        assertArrayEquals(arrayOf("1.0", "2.0", "3.0"), AdRegistration.mraidSupportedVersions)
        assertEquals(MRAIDPolicy.CUSTOM, AdRegistration.mraidPolicy)
        assertEquals(listOf(true, false), listOf(AdRegistration.loggingEnabled, AdRegistration.testingEnabled))
    }
}
