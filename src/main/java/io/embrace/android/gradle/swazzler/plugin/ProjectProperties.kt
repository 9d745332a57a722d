package io.embrace.android.gradle.swazzler.plugin

import com.android.build.api.instrumentation.InstrumentationScope
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import io.embrace.android.gradle.swazzler.util.GradleVersion
import org.gradle.api.Project
import org.gradle.api.internal.StartParameterInternal
import org.gradle.api.provider.Provider

const val GRADLE_JVM_ARGS = "org.gradle.jvmargs"
const val ANDROID_BUILD_CACHE = "android.enableBuildCache"
const val GRADLE_CONFIGURATION_CACHE = "org.gradle.unsafe.configuration-cache"
const val EMBRACE_BASE_URL = "embrace.baseUrl"
const val EMBRACE_LOG_LEVEL = "embrace.logLevel"
const val EMBRACE_DISABLE_COLLECT_BUILD_DATA = "embrace.disableCollectBuildData"
const val EMBRACE_TEST_CHECKPOINTS = "embrace.testingCheckpoints"
const val EMBRACE_USE_ASM_TRANSFORM_API = "embrace.useAsmTransformApi"
const val EMBRACE_INSTRUMENTATION_SCOPE = "embrace.instrumentationScope"
const val EMBRACE_UPLOAD_IL2CPP_MAPPING_FILES = "embrace.uploadIl2CppMappingFiles"
const val EMBRACE_UNITY_EDM_VERSION = "embrace.edmVersion"
const val EMBRACE_UNITY_EXTERNAL_DEPENDENCY_MANAGER = "embrace.externalDependencyManager"
const val EMBRACE_UNITY_EDM_LOCAL_FILE_DEPENDENCIES = "embrace.edmLocalFileDependencies"

/**
 * Returns whether parallel project execution is enabled.
 */
val Project.isParallelExecutionEnabled: Boolean
    get() = gradle.startParameter.isParallelProjectExecutionEnabled

/**
 * Returns jvmArgs
 */
val Project.jvmArgs: String
    get() = getProperty(GRADLE_JVM_ARGS).orNull.orEmpty()

/**
 * Returns false only if the AGP build cache is explicitly disabled.
 */
val Project.isAgpBuildCacheEnabled: Boolean
    get() = getProperty(ANDROID_BUILD_CACHE).orNull != "false"

/**
 * Returns whether the build cache is enabled
 */
val Project.isBuildCacheEnabled: Boolean
    get() = gradle.startParameter.isBuildCacheEnabled

/**
 * Returns whether the configuration cache is enabled. Returns false if it can't be determined.
 */
val Project.isConfigurationCacheEnabled: Boolean
    get() = try {
        // From Gradle 7.6 on, the method is looked up reflectively so this compiles without the
        // newer API; older versions read the internal StartParameter property.
        if (GradleVersion.isAtLeast(GradleVersion.GRADLE_7_6)) {
            gradle.startParameter.javaClass.getMethod("isConfigurationCacheRequested")
                .invoke(gradle.startParameter) as Boolean
        } else {
            (gradle.startParameter as StartParameterInternal).configurationCache.get()
        }
    } catch (t: Throwable) {
        // Any failure, including a missing method or a failed cast, is treated as configuration
        // cache disabled.
        false
    }

/**
 * Returns base url
 */
val Project.baseUrl: String?
    get() = getProperty(EMBRACE_BASE_URL).orNull

/**
 * Returns log level
 */
val Project.logLevel: String?
    get() = getProperty(EMBRACE_LOG_LEVEL).orNull

/**
 * Returns whether collecting build data is disabled
 */
val Project.isCollectBuildDataDisabled: Boolean
    get() = getProperty(EMBRACE_DISABLE_COLLECT_BUILD_DATA).orNull == "true"

/**
 * Returns whether test checkpoints is enabled
 */
val Project.isTestCheckpointsEnabled: Boolean
    get() = getProperty(EMBRACE_TEST_CHECKPOINTS).orNull == "true"

/**
 * Returns whether to use ASM Transform API
 */
val Project.useAsmTransformApi: Boolean
    get() {
        val value = getProperty(EMBRACE_USE_ASM_TRANSFORM_API).orNull
        // Defaults to true: unset or blank means enabled, and only "false" in any case disables
        // it; for example "FALSE" gives false and "no" gives true.
        return value.isNullOrBlank() || !value.equals(other = "false", ignoreCase = true)
    }

/**
 * Returns instrumentation scope
 */
val Project.instrumentationScope: InstrumentationScope?
    get() {
        val scope =
            getProperty(EMBRACE_INSTRUMENTATION_SCOPE).orNull
        return try {
            // Case-insensitive: "all" becomes ALL. Unset or blank returns null.
            if (scope.isNullOrBlank()) null else InstrumentationScope.valueOf(scope.uppercase())
        } catch (e: IllegalArgumentException) {
            // An unknown value fails the build instead of silently falling back to a default
            // scope.
            throw RuntimeException(
                "Please check that $EMBRACE_INSTRUMENTATION_SCOPE property in gradle.properties file is one of the allowed values " +
                        "from ${InstrumentationScope.values().joinToString()}", e
            )
        }
    }

/**
 * Returns whether to activate upload of IL2CPP mapping files
 */
val Project.isIl2CppMappingFilesUploadEnabled: Boolean
    get() = getProperty(EMBRACE_UPLOAD_IL2CPP_MAPPING_FILES).orNull == "true"

/**
 * Returns the EDM version, or an empty string if not set
 */
val Project.edmVersion: String
    get() = getProperty(EMBRACE_UNITY_EDM_VERSION).orNull.orEmpty()

/**
 * Returns whether EDM is used
 */
val Project.isUnityExternalDependencyManagerEnabled: Boolean
    get() = getProperty(EMBRACE_UNITY_EXTERNAL_DEPENDENCY_MANAGER).orNull == "true"

/**
 * Returns whether the EDM uses local dependencies
 */
val Project.isEdmLocalFileDependenciesEnabled: Boolean
    get() = getProperty(EMBRACE_UNITY_EDM_LOCAL_FILE_DEPENDENCIES).orNull == "true"

/**
 * Returns Gradle property
 */
fun Project.getProperty(propertyName: String): Provider<String> =
    if (GradleCompatibilityHelper.isGradlePropertyAvailable()) {
        // Reads only Gradle properties; the result is marked for use at configuration time where
        // the Gradle version needs it.
        GradleCompatibilityHelper.forUseAtConfigurationTime(providers.gradleProperty(propertyName))
    } else {
        // Fallback for older Gradle: reads the project property map lazily; a value that is not a
        // String throws ClassCastException when the provider is queried.
        @Suppress("DEPRECATION")
        providers.provider<String> {
            properties[propertyName] as String?
        }
    }
