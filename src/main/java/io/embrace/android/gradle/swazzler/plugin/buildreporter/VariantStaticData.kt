package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Represents the static data related to a variant
 *
 * @param variantName The name of the variant associated with the configuration
 * @param appId the app id
 * @param buildId the build id
 * @param appVersion the application version
 */
data class VariantStaticData(
    @SerializedName("vn")
    val variantName: String? = null,
    @SerializedName("aid")
    val appId: String? = null,
    @SerializedName("bid")
    val buildId: String? = null,
    @SerializedName("av")
    val appVersion: String? = null
) : Serializable
