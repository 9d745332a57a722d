package io.embrace.android.gradle.swazzler.plugin.extension.utils

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.SmartDefaultsProvider
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.unity.UnitySymbolsDir
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import io.embrace.android.gradle.swazzler.util.ProjectType
import io.embrace.android.gradle.swazzler.util.ProjectTypeVerifier
import io.embrace.android.gradle.swazzler.util.UnitySymbolFilesManager
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Transformer
import org.gradle.api.provider.Provider

/**
 * Class to configure these [EmbraceExtensionInternal] properties that needs
 * variant config to be initialized and known
 *
 * @property variantConfigurationProvider Provider for [VariantConfiguration] that has swazzler configuration parsed
 * @property variantInfo Variant related information
 * @property androidExtension [AppExtension] with android plugin configuration
 * @property project [Project] instance
 * @property sentryLogger [SentryLogger] instance
 * @property swazzlerExtension [SwazzlerExtension] instance
 */
internal class VariantSmartConfigurationToEmbraceExtensionInternal(
    private val variantConfigurationProvider: Provider<VariantConfiguration>,
    private val variantInfo: AndroidCompactedVariantData,
    private val androidExtension: AppExtension,
    private val project: Project,
    private val sentryLogger: SentryLogger,
    private val swazzlerExtension: SwazzlerExtension
) : Action<EmbraceExtensionInternal> {

    private val logger = Logger.newLogger(VariantSmartConfigurationToEmbraceExtensionInternal::class.java)

    override fun execute(extension: EmbraceExtensionInternal) {
        // One provider computes both the symbols dir and the project type, because the type
        // depends on the dir; projectType and unitySymbolsDir each map from it.
        val symbolsProjectTypePairProvider = project.provider {
            // Without a variant configuration the Unity config is null and getSymbolsDir receives
            // null.
            val config = if (variantConfigurationProvider.isPresent) {
                variantConfigurationProvider.get().unityConfig
            } else {
                null
            }
            // The parent project is used as the root when there is one; a root project stands in
            // for itself.
            val realProject = project.parent ?: project
            val unitySymbolFilesManager = UnitySymbolFilesManager.of(sentryLogger)

            val symbolsDir = unitySymbolFilesManager.getSymbolsDir(
                realProject.layout.projectDirectory,
                project.layout.projectDirectory,
                variantInfo,
                config
            )
            val symbolsProjectType =
                ProjectTypeVerifier.getProjectType(symbolsDir, androidExtension, swazzlerExtension)

            // Pair order matters: first is the symbols dir and second is the project type,
            // matching the two transformers below.
            symbolsDir to symbolsProjectType
        }

        // Mapped lazily; the pair provider runs only when projectType is queried.
        extension.projectType.set(
            GradleCompatibilityHelper.map(
                symbolsProjectTypePairProvider,
                project.providers,
                Transformer<ProjectType, Pair<UnitySymbolsDir, ProjectType>> { it.second }
            )
        )

        // Maps the same pair provider as projectType, picking the first element.
        extension.unitySymbolsDir.set(
            GradleCompatibilityHelper.map(
                symbolsProjectTypePairProvider,
                project.providers,
                Transformer<UnitySymbolsDir, Pair<UnitySymbolsDir, ProjectType>> { it.first }
            )
        )
        // Lazy, so extension.projectType.get() below is only called at query time, after
        // projectType has been set above.
        extension.ndkEnabled.set(
            project.provider {
                // Set the ndkEnabled to the result from customers config. Default to returning null if we don't have a config
                val ndkEnabledFromConfig = if (variantConfigurationProvider.isPresent) {
                    variantConfigurationProvider.get().ndkEnabled
                } else {
                    null
                }

                // If customer has not provided variant-level config to opt in/out of NDK Linking, infer
                // it from the extracted projectType
                ndkEnabledFromConfig?.let {
                    // An explicit true or false from config is kept as is; only null falls back to
                    // the smart default.
                    logger.debug("Ndk enabled has been set by the customer. NdkEnabled=$ndkEnabledFromConfig")
                    ndkEnabledFromConfig
                } ?: run {
                    logger.debug("Ndk enabled has not been set by the customer. We will automatically decide if ndk is enabled.")
                    // Requires projectType to be set; reading it runs the symbols-dir lookup if it
                    // has not run yet.
                    val ndkEnabledByDefault = SmartDefaultsProvider.getNdkEnabledSmartDefault(extension.projectType.get())
                    logger.debug("Automatic ndkEnabled=$ndkEnabledByDefault")

                    ndkEnabledByDefault
                }
            }
        )
    }
}
