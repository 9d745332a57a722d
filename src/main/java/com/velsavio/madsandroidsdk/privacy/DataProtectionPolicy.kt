package com.velsavio.madsandroidsdk.privacy

/**
 * The data protection regulation the app runs under, with its ironSource settings.
 */
abstract class DataProtectionPolicy(val ironSourceGoogleFamilySDKEnabled: Boolean)
