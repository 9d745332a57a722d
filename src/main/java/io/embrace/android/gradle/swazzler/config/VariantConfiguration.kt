package io.embrace.android.gradle.swazzler.config

import io.embrace.android.gradle.swazzler.config.unity.UnityConfig
import java.io.Serializable

/**
 * The values of a variant's embrace-config.json, with the variant's name and version.
 */
data class VariantConfiguration(
    val appId: String?,
    val apiToken: String?,
    val ndkEnabled: Boolean?,
    val sdkConfig: String?,
    val unityConfig: UnityConfig?,
    val variantName: String?,
    val variantVersion: String?
) : Serializable
