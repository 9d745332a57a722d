/*
 * Assembles static metadata for a build report: project settings, JVM and OS system properties, a
 * guess at the launching environment, and per-variant app ids with their build ids, all bundled
 * into a BuildStaticData. collect reads the Project's settings right away into a
 * CollectedProjectPropertiesData. It then returns a lazy Provider that resolves the variant list
 * and build ids only when queried, and passes everything to createBuildStaticData. System
 * properties and environment variables are read through SystemWrapper, so they are sampled when
 * the provider is evaluated. Each evaluation draws a new random metadata request id.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.edmVersion
import io.embrace.android.gradle.swazzler.plugin.jvmArgs
import io.embrace.android.gradle.swazzler.plugin.useAsmTransformApi
import io.embrace.android.gradle.swazzler.plugin.isAgpBuildCacheEnabled
import io.embrace.android.gradle.swazzler.plugin.isBuildCacheEnabled
import io.embrace.android.gradle.swazzler.plugin.isCollectBuildDataDisabled
import io.embrace.android.gradle.swazzler.plugin.isConfigurationCacheEnabled
import io.embrace.android.gradle.swazzler.plugin.isEdmLocalFileDependenciesEnabled
import io.embrace.android.gradle.swazzler.plugin.isParallelExecutionEnabled
import io.embrace.android.gradle.swazzler.plugin.isUnityExternalDependencyManagerEnabled
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.util.AgpVersion
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory
import java.util.UUID

internal object BuildStaticDataCollector {

    private const val SWAZZLER_VERSION = "0.9.0"

    /**
     * Merges the captured project properties with system values read at call time;
     * configurationSuccess is always true on this path, and because getMetadataRequestId is called
     * here, two calls with identical inputs still produce different request ids.
     */
    @Suppress("LongParameterList")
    internal fun createBuildStaticData(
        collectedProjectProperties: CollectedProjectPropertiesData,
        systemWrapper: SystemWrapper,
        variantConfigurations: List<VariantConfiguration>,
        buildIdsForVariants: Map<String, String>
    ) = BuildStaticData(
        metadataRequestId = getMetadataRequestId(),
        apks = buildVariantStaticData(variantConfigurations, buildIdsForVariants),
        swazzlerVersion = SWAZZLER_VERSION,
        gradleVersion = collectedProjectProperties.gradleVersion,
        agpVersion = getAgpVersion(),
        isBuildCacheEnabled = collectedProjectProperties.isBuildCacheEnabled,
        isAgpBuildCacheEnabled = collectedProjectProperties.isAgpBuildCacheEnabled,
        isConfigurationCacheEnabled = collectedProjectProperties.isConfigurationCacheEnabled,
        userGradleCommand = collectedProjectProperties.userGradleCommand,
        isGradleParallelExecutionEnabled = collectedProjectProperties.isParallelExecutionEnabled,
        jvmArgs = collectedProjectProperties.jvmArgs,
        operatingSystem = getOsDescription(systemWrapper),
        javaRuntimeVersion = getJavaRuntimeVersion(systemWrapper),
        javaVersion = getJavaVersion(systemWrapper),
        buildEnvironment = detectEnvironment(systemWrapper),
        configurationSuccess = true,
        useAsmTransformApi = collectedProjectProperties.isUseAsmTransformApi,
        isUnityExternalDependencyManagerEnabled = collectedProjectProperties.isUnityExternalDependencyManagerEnabled,
        isEdmLocalFileDependenciesEnabled = collectedProjectProperties.isEdmLocalFileDependenciesEnabled,
        edmVersion = collectedProjectProperties.edmVersion
    )

    private fun buildVariantStaticData(
        variantConfigurations: List<VariantConfiguration>,
        buildIdsForVariants: Map<String, String>
    ): List<VariantStaticData> {
        // Keeps the input order, one entry per configuration; buildId is looked up by variantName
        // and is null when the map has no entry, e.g. a "release" configuration with a map holding
        // only "debug" gets buildId null.
        return variantConfigurations.map {
            VariantStaticData(
                variantName = it.variantName,
                appId = it.appId,
                buildId = buildIdsForVariants[it.variantName],
                appVersion = it.variantVersion
            )
        }
    }

    private fun detectEnvironment(systemWrapper: SystemWrapper): String {
        // Checks run in this order and the first match wins, so a build with both idea.active and
        // LOGIN_SHELL set reports the IDE selector, not "Console".
        return when {
            isIdeaActive(systemWrapper) -> getIdeaPathsSelector(systemWrapper)
            isLoginShell(systemWrapper) -> "Console"
            isUnityLaunched(systemWrapper) -> "Unity"
            else -> "Unknown"
        }
    }

    /**
     * Falls back to "Idea" when idea.active is set but no selector property exists.
     */
    private fun getIdeaPathsSelector(systemWrapper: SystemWrapper) =
        systemWrapper.getProperty("idea.paths.selector") ?: "Idea"

    /**
     * Missing properties become empty strings rather than null, here and in getJavaRuntimeVersion.
     */
    private fun getJavaVersion(systemWrapper: SystemWrapper) = systemWrapper.getProperty("java.version") ?: ""

    private fun getJavaRuntimeVersion(systemWrapper: SystemWrapper) =
        systemWrapper.getProperty("java.runtime.version") ?: ""

    private fun getOsDescription(systemWrapper: SystemWrapper): String {
        val osName = systemWrapper.getProperty("os.name") ?: ""
        val osVersion = systemWrapper.getProperty("os.version") ?: ""
        val osArch = systemWrapper.getProperty("os.arch") ?: ""

        // Missing parts still keep their separating spaces, so if all three properties are absent
        // the result is two spaces.
        return "$osName $osVersion $osArch"
    }

    /**
     * An unset or whitespace-only variable counts as not a login shell.
     */
    private fun isLoginShell(systemWrapper: SystemWrapper) =
        !systemWrapper.getenv("LOGIN_SHELL").isNullOrBlank()

    private fun isIdeaActive(systemWrapper: SystemWrapper) =
        !systemWrapper.getProperty("idea.active").isNullOrBlank()

    /**
     * True if the working directory ends with that launcher path or the bundle identifier variable
     * equals that exact value; an unset property or variable yields false rather than throwing.
     */
    private fun isUnityLaunched(systemWrapper: SystemWrapper) =
        (systemWrapper.getProperty("user.dir")?.endsWith("Temp/gradleOut/launcher") ?: false) ||
            (systemWrapper.getenv("__CFBundleIdentifier")?.let { it == "com.unity3d.unityhub" } ?: false)

    @Suppress("LongParameterList")
    fun collect(
        project: Project,
        providerFactory: ProviderFactory,
        systemWrapper: SystemWrapper,
        variantConfigurations: ListProperty<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>,
        force: Boolean = false
    ): Provider<BuildStaticData> =
        if (!force && project.isCollectBuildDataDisabled) {
            // When collection is disabled and not forced, this provider has no value, so get() on
            // it fails and callers must use getOrNull or check isPresent.
            providerFactory.provider { null }
        } else {
            // Project values are read eagerly here, outside the lambda, so the deferred
            // computation below captures only this plain data object and not the Project.
            val collectedProjectProperties = CollectedProjectPropertiesData(
                project.getGradleVersion(),
                project.isBuildCacheEnabled,
                project.isAgpBuildCacheEnabled,
                project.isConfigurationCacheEnabled,
                project.getRequestedTaskNames(),
                project.isParallelExecutionEnabled,
                project.jvmArgs,
                project.useAsmTransformApi,
                project.isUnityExternalDependencyManagerEnabled,
                project.isEdmLocalFileDependenciesEnabled,
                project.edmVersion
            )
            // variantConfigurations and buildIdProvider are resolved only when this provider is
            // queried, so they may still be filled in after collect returns.
            providerFactory.provider {
                createBuildStaticData(
                    collectedProjectProperties,
                    systemWrapper,
                    variantConfigurations.get(),
                    buildIdProvider.get().getAllBuildIds()
                )
            }
        }

    /**
     * Gives value semantics over all eleven fields by hand; equals, hashCode and toString must
     * each be updated when a field is added.
     */
    internal class CollectedProjectPropertiesData(
        val gradleVersion: String,
        val isBuildCacheEnabled: Boolean,
        val isAgpBuildCacheEnabled: Boolean,
        val isConfigurationCacheEnabled: Boolean,
        val userGradleCommand: String,
        val isParallelExecutionEnabled: Boolean,
        val jvmArgs: String,
        val isUseAsmTransformApi: Boolean,
        val isUnityExternalDependencyManagerEnabled: Boolean,
        val isEdmLocalFileDependenciesEnabled: Boolean,
        val edmVersion: String
    ) {

        /**
         * Compares field by field and returns false at the first difference; identical references
         * short-circuit to true.
         */
        override fun equals(other: Any?) =
            when {
                this === other -> true
                other !is CollectedProjectPropertiesData -> false
                gradleVersion != other.gradleVersion -> false
                isBuildCacheEnabled != other.isBuildCacheEnabled -> false
                isAgpBuildCacheEnabled != other.isAgpBuildCacheEnabled -> false
                isConfigurationCacheEnabled != other.isConfigurationCacheEnabled -> false
                userGradleCommand != other.userGradleCommand -> false
                isParallelExecutionEnabled != other.isParallelExecutionEnabled -> false
                jvmArgs != other.jvmArgs -> false
                isUseAsmTransformApi != other.isUseAsmTransformApi -> false
                isUnityExternalDependencyManagerEnabled != other.isUnityExternalDependencyManagerEnabled -> false
                isEdmLocalFileDependenciesEnabled != other.isEdmLocalFileDependenciesEnabled -> false
                edmVersion != other.edmVersion -> false
                else -> true
            }

        /**
         * Folds each field in with a multiplier of 31, booleans counting as 1 or 0, so objects
         * that are equal under equals hash the same.
         */
        override fun hashCode(): Int {
            var result = gradleVersion.hashCode()
            result = 31 * result + (if (isBuildCacheEnabled) 1 else 0)
            result = 31 * result + (if (isAgpBuildCacheEnabled) 1 else 0)
            result = 31 * result + (if (isConfigurationCacheEnabled) 1 else 0)
            result = 31 * result + userGradleCommand.hashCode()
            result = 31 * result + (if (isParallelExecutionEnabled) 1 else 0)
            result = 31 * result + jvmArgs.hashCode()
            result = 31 * result + (if (isUseAsmTransformApi) 1 else 0)
            result = 31 * result + (if (isUnityExternalDependencyManagerEnabled) 1 else 0)
            result = 31 * result + (if (isEdmLocalFileDependenciesEnabled) 1 else 0)
            result = 31 * result + edmVersion.hashCode()
            return result
        }

        override fun toString(): String {
            return "CollectedProjectPropertiesData(gradleVersion=$gradleVersion, buildCacheEnabled=$isBuildCacheEnabled, " +
                "agpBuildCacheEnabled=$isAgpBuildCacheEnabled, " +
                "configurationCacheEnabled=$isConfigurationCacheEnabled, userGradleCommand=$userGradleCommand, " +
                "parallelExecutionEnabled=$isParallelExecutionEnabled, jvmArgs=$jvmArgs, " +
                "useAsmTransformApi=$isUseAsmTransformApi, " +
                "unityExternalDependencyManagerEnabled=$isUnityExternalDependencyManagerEnabled, " +
                "edmLocalFileDependenciesEnabled=$isEdmLocalFileDependenciesEnabled, " +
                "edmVersion=$edmVersion)"
        }
    }

    /**
     * Gives callers the same per-variant list that createBuildStaticData puts in apks, without
     * building the rest of the static data.
     */
    fun collectVariantData(
        configuredVariantConfigurations: List<VariantConfiguration>,
        buildIdsForVariants: Map<String, String>
    ): List<VariantStaticData> {
        return buildVariantStaticData(configuredVariantConfigurations, buildIdsForVariants)
    }

    private fun getAgpVersion() = AgpVersion.CURRENT.version.toString()

    private fun Project.getGradleVersion() = gradle.gradleVersion

    /**
     * Joins the requested task names with single spaces, e.g. clean and assembleRelease become
     * "clean assembleRelease"; no requested tasks gives an empty string.
     */
    private fun Project.getRequestedTaskNames() = gradle.startParameter.taskNames.joinToString(" ")

    fun getMetadataRequestId() = UUID.randomUUID().toString()
}
