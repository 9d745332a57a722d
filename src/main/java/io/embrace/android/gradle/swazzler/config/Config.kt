/*
 * Holds the optional symbol store host and turns a host value into the base URL of backend calls.
 */
package io.embrace.android.gradle.swazzler.config

import java.io.Serializable

/**
 * The plugin's backend configuration. A null host means the default one.
 */
data class Config(val host: String? = null) : Serializable {
    /**
     * The host that receives the symbol and mapping uploads.
     */
    val symbolStoreHostUrl: String
        get() = host ?: DEFAULT_HOST

    companion object {
        const val DEFAULT_HOST = "dsym-store.vendor.example"
    }
}

/**
 * The base URL of the backend for a host; a value that already names a scheme (http://127.0.0.1:8080)
 * is kept as it is, a bare host gets https. Null or blank gives the default host.
 */
fun getBaseUrl(host: String?): String {
    val value = if (host.isNullOrBlank()) Config.DEFAULT_HOST else host.trim()
    return if (value.contains("://")) value.trimEnd('/') else "https://${value.trimEnd('/')}"
}
