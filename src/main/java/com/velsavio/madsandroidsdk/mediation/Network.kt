/*
 * Maps each network to the class that receives its data protection settings; the reflective lookup
 * runs again on every read, and any failure gives null.
 */
package com.velsavio.madsandroidsdk.mediation

/**
 * Ad networks the SDK talks to directly. The provider class is looked up by name, so it is null
 * when the network's SDK is not in the app.
 */
enum class Network(private val dataProtectionProviderClassName: String) {
    Facebook("com.facebook.ads.AdSettings");

    val dataProtectionProviderClass: Class<*>?
        get() = runCatching { Class.forName(dataProtectionProviderClassName) }.getOrNull()
}
