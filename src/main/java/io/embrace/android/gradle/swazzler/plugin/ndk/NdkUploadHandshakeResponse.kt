/*
 * Gson-serializable reply holding, under the JSON key archs, a map from string keys to lists of
 * strings.
 */
package io.embrace.android.gradle.swazzler.plugin.ndk

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class NdkUploadHandshakeResponse(
    @SerializedName("archs") val symbols: Map<String, List<String>>?,
) : Serializable
