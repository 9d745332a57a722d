package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Static data of one build, collected at configuration time by [BuildStaticDataCollector] and sent
 * once when the build finishes. Shares its [metadataRequestId] with the dynamic data.
 */
data class BuildStaticData(
    @SerializedName("id")
    val metadataRequestId: String,
    @SerializedName("apks")
    val apks: List<VariantStaticData>,
    @SerializedName("sv")
    val swazzlerVersion: String,
    @SerializedName("gv")
    val gradleVersion: String,
    @SerializedName("agpv")
    val agpVersion: String,
    @SerializedName("bce")
    val isBuildCacheEnabled: Boolean,
    @SerializedName("abce")
    val isAgpBuildCacheEnabled: Boolean,
    @SerializedName("cce")
    val isConfigurationCacheEnabled: Boolean,
    @SerializedName("cmd")
    val userGradleCommand: String,
    @SerializedName("pee")
    val isGradleParallelExecutionEnabled: Boolean,
    @SerializedName("jvma")
    val jvmArgs: String,
    @SerializedName("os")
    val operatingSystem: String,
    @SerializedName("jrev")
    val javaRuntimeVersion: String,
    @SerializedName("jv")
    val javaVersion: String,
    @SerializedName("env")
    val buildEnvironment: String,
    @SerializedName("cs")
    val configurationSuccess: Boolean,
    @SerializedName("asm")
    val useAsmTransformApi: Boolean,
    @SerializedName("edm")
    val isUnityExternalDependencyManagerEnabled: Boolean,
    @SerializedName("edml")
    val isEdmLocalFileDependenciesEnabled: Boolean,
    @SerializedName("edmv")
    val edmVersion: String,
    @SerializedName("cpr")
    val didGradleConfigurationPhaseRan: Boolean? = null
) : Serializable
