package com.velsavio.madsandroidsdk.privacy

/**
 * GDPR: ironSource takes the metadata entries scoped to GDPR.
 */
class DataProtectionPolicyGDPR(ironSourceGoogleFamilySDKEnabled: Boolean = false) :
    DataProtectionPolicy(ironSourceGoogleFamilySDKEnabled)
