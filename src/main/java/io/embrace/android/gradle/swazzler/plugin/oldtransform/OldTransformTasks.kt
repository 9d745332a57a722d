/*
 * Sets up instrumentation in the legacy Transform style for an application project. It builds one
 * SwazzleManifest from the config and one SmartSwazzlingManager backed by project file storage,
 * and hands both to the registered SwazzleTransform. The same manager then receives per-variant
 * rules, unless ASM is in use. It also registers the known-issue build service for IRONSOURCE. The
 * Sentry logger and build reporter extensions must already be added to the project, because
 * checkNotNull throws IllegalStateException when either is missing.
 */
package io.embrace.android.gradle.swazzler.plugin.oldtransform

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.SmartDefaultsProvider
import io.embrace.android.gradle.swazzler.instrumentation.AsmCompatibilityHelper
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporterExtension
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.knownissues.KnownIssuesBuildService
import io.embrace.android.gradle.swazzler.plugin.knownissues.registerKnownIssueBuildService
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager
import io.embrace.android.gradle.swazzler.plugin.rules.SwazzlerRulesFileStorage
import io.embrace.android.gradle.swazzler.plugin.rules.SwazzlingRulesRegistration
import io.embrace.android.gradle.swazzler.service.sentry.SentryLoggerExtension
import org.gradle.api.Project

/**
 * Registers the tasks used by the old transform style.
 */
public fun registerOldTransformTasks(
    project: Project,
    androidExtension: AppExtension,
    swazzlerExtension: SwazzlerExtension,
    config: Config
) {
    val swazzleManifest: SwazzleManifest = SwazzleManifest.buildManifest(config)

    // A single manager instance is shared, so the rules added per variant below are the ones the
    // transform consults.
    val smartSwazzlingManager =
        SmartSwazzlingManager(
            SwazzlerRulesFileStorage(project)
        )

    registerSwazzleTransform(project, androidExtension, swazzlerExtension, swazzleManifest, smartSwazzlingManager)
    registerKnownIssueService(project)
    // The result only decides whether a debug line is logged. Registration problems are not
    // reported through it.
    if (registerSwazzlingRules(androidExtension, project, smartSwazzlingManager)) {
        project.logger.debug("Successfully registered swazzling rules")
    }
}

/**
 * Registers the Swazzling rules for every application variant, unless ASM is used.
 */
public fun registerSwazzlingRules(
    appExtension: AppExtension,
    project: Project,
    smartSwazzlingManager: SmartSwazzlingManager
): Boolean = if (AsmCompatibilityHelper.shouldUseASM(project)) {
    project.logger.debug("Swazzling rules not needed for any variant")
    false
} else {
    // configureEach applies to variants that already exist and to any created later, so rules can
    // be added after this call returns.
    appExtension.applicationVariants.configureEach { variant ->
        project.logger.debug("Registering Swazzler rules for ${variant.name}")
        with(smartSwazzlingManager) {
            // Each variant ignores classes matching the React Native package pattern before its
            // other rules are registered.
            addIgnoreSwazzleClassRule(variant, "com.facebook.react.*")
        }
        // A new registration object is created for every variant, all writing into the same shared
        // manager.
        SwazzlingRulesRegistration(project, smartSwazzlingManager).execute(variant)
    }
    // Returns true as soon as the callback is attached, which can be before any variant has been
    // processed.
    true
}

/**
 * Creates the SwazzleTransform with the shared manifest and manager and registers it on the
 * Android extension.
 */
private fun registerSwazzleTransform(
    project: Project,
    androidExtension: AppExtension,
    swazzleExtension: SwazzlerExtension,
    swazzleManifest: SwazzleManifest,
    smartSwazzlingManager: SmartSwazzlingManager
) {
    project.logger.info("Registering Swazzle transform.")
    // The two extension lookups fail fast with IllegalStateException if absent.
    // encodeExtractedFileNames falls back to the smart default only when the user left it unset.
    @Suppress("MISSING_DEPENDENCY_SUPERCLASS_IN_TYPE_ARGUMENT")
    androidExtension.registerTransform(
        SwazzleTransform(
            androidExtension,
            /* swazzleExtension = */
            swazzleExtension,
            /* swazzleManifest = */
            swazzleManifest,
            /* smartSwazzlingManager = */
            smartSwazzlingManager,
            /* sentryLogger = */
            checkNotNull(project.extensions.findByType(SentryLoggerExtension::class.java))
                .sentryLogger.get(),
            /* buildReporter = */
            checkNotNull(project.extensions.findByType(BuildReporterExtension::class.java))
                .buildReporter.get(),
            /* encodeExtractedFileNames = */
            swazzleExtension.encodeExtractedFileNames.orNull
                ?: SmartDefaultsProvider.getEncodeExtractedFileNamesSmartDefault()
        )
    )
    project.logger.info("Successfully registered Swazzle transform.")
}

/**
 * Registers the known-issue build service for the IRONSOURCE issue type.
 */
private fun registerKnownIssueService(project: Project) {
    project.registerKnownIssueBuildService(
        KnownIssuesBuildService.KnownIssueType.IRONSOURCE
    )
}
