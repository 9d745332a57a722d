/*
 * Gson-serializable request body carrying the app id, an optional token and variant, and
 * per-architecture maps of strings, written under the JSON keys app, token, variant and archs.
 */
package io.embrace.android.gradle.swazzler.plugin.ndk

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class NdkUploadHandshakeRequest(
    @SerializedName("app") val appId: String,
    @SerializedName("token") val apiToken: String?,
    @SerializedName("variant") val variant: String?,
    @SerializedName("archs") val archSymbols: Map<String, Map<String, String>>?,
) : Serializable
