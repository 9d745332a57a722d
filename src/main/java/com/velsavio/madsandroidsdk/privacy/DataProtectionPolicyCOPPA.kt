package com.velsavio.madsandroidsdk.privacy

/**
 * COPPA: ironSource takes the metadata entries scoped to COPPA.
 */
class DataProtectionPolicyCOPPA(ironSourceGoogleFamilySDKEnabled: Boolean = false) :
    DataProtectionPolicy(ironSourceGoogleFamilySDKEnabled)
