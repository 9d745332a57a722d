/*
 * Turns the do-not-sell consent into Facebook data processing options by calling
 * setDataProcessingOptions through reflection on the provider class held by Network.Facebook.
 * Opting out passes the LDU option with country and state 0, and opting in passes an empty array.
 * GDPR consent is accepted but changes nothing here.
 */
package com.velsavio.madsandroidsdk.privacy

import com.velsavio.madsandroidsdk.base.manager.AMediationManager
import com.velsavio.madsandroidsdk.mediation.Network
import com.velsavio.madsandroidsdk.utils.MediationUtils
import com.velsavio.oneringandroid.logger.LogLevel

/**
 * Handles privacy policy configuration for Facebook Audience Network.
 */
class DataProtectionPolicyHandler(private val mediationManager: AMediationManager) {

    /**
     * The body is empty, so neither true nor false has any effect on any network.
     */
    internal fun setGDPRDataPolicyConsent(optIn: Boolean) {
    }

    internal fun setDoNotSellDataPolicyConsent(optOut: Boolean) {
        applyFacebookDataProtection(optOut)
    }

    private fun applyFacebookDataProtection(shouldApplyDataProtection: Boolean) {
        // When the provider class is null, nothing is invoked and nothing is logged. Any
        // reflection failure from getMethod or invoke escapes this method before the log line.
        Network.Facebook.dataProtectionProviderClass?.let { providerClass ->
            if (shouldApplyDataProtection) {
                // Opt out: tell Facebook to limit data processing
                providerClass.getMethod(
                    "setDataProcessingOptions",
                    Array<String>::class.java,
                    Int::class.java,
                    Int::class.java
                ).invoke(
                    providerClass,
                    arrayOf("LDU"), // Limited Data Use option
                    0,             // country
                    0              // state
                )
            } else {
                // Opt in: normal data processing
                providerClass.getMethod(
                    "setDataProcessingOptions",
                    Array<String>::class.java
                ).invoke(
                    providerClass,
                    emptyArray<String>()
                )
            }

            // Runs only after the invoke returned, so the log reflects an applied setting and
            // names the active mediation.
            MediationUtils.log(
                LogLevel.DEBUG,
                "MAds SDK - ${mediationManager.mediation} - Setting " +
                        "Facebook Data Protection - ${DataProtection.DoNotSell} - " +
                        "OptOut: $shouldApplyDataProtection"
            )
        }
    }
}
