/*
 * Adds the embrace SDK core and its matching integrations to the app's implementation
 * dependencies. installDependencies hooks withDependencies on the implementation configuration;
 * when that hook fires, installEmbraceCoreSdk reuses a declared core version or adds the default
 * one, and each strategy then registers a component metadata rule pinned to that version. The
 * compose strategy is skipped when its own flag is set, and nothing is hooked at all when
 * injection is disabled.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import org.gradle.api.Project
import org.gradle.api.artifacts.DependencySet

/**
 * Each registrar attaches a metadata rule for one third-party module; modules absent from the
 * build are never touched.
 */
internal val installStrategies: Set<InstallDependencyStrategyRegistrar> = setOf(
    OkHttpInstallDependencyStrategy,
    FcmInstallDependencyStrategy,
    JetpackComposeDependencyStrategy,
)

/**
 * Go through current dependencies to find version of embrace sdk core
 */
private fun findEmbraceCoreVersion(dependencySet: DependencySet): String? {
    // The first core dependency found wins, so a later duplicate declaration with another version
    // is ignored.
    for (dependency in dependencySet) {
        // A Core instance with the default version is made only to read the group and artifact to
        // compare against.
        val coreMetadata = EmbraceDependencyMetadata.Core()
        if (dependency.group == coreMetadata.group && dependency.name == coreMetadata.artefact) {
            // May be null for a core declared without a version, which the caller treats like a
            // missing declaration.
            return dependency.version
        }
    }

    return null
}

/**
 * Will add the embrace sdk core dependency to [nonResolvedDependencies].
 * If a version of the embrace sdk core has already been added it will use that version, if not it will
 * install the default version.
 */
private fun Project.installEmbraceCoreSdk(
    nonResolvedDependencies: DependencySet
): EmbraceDependencyMetadata {

    // Looked up in the declared, not yet resolved set, so only the user's own declarations are
    // seen.
    val embraceCoreVersion = findEmbraceCoreVersion(nonResolvedDependencies)

    // A declared core dependency with a blank version is treated as missing, and the default
    // version is added as well.
    return if (embraceCoreVersion.isNullOrBlank()) {
        logger.info("Installing embrace-android-sdk dependency")
        // Every integration gets this same version, so all embrace artifacts stay aligned with the
        // core.
        val embraceDependencyMetadata = EmbraceDependencyMetadata.Core("0.9.0")
        // Added to the same set being resolved, so the default core joins this resolution.
        nonResolvedDependencies.add(dependencies.create(embraceDependencyMetadata.gradleShortNomenclature()))
        logger.info(
            "${embraceDependencyMetadata.gradleShortNomenclature()} successfully installed"
        )
        embraceDependencyMetadata
    } else {
        logger.info("embrace-android-sdk will not be automatically installed because it has already been added with version=$embraceCoreVersion")
        logger.debug("If any other embrace dependency gets installed will use version=$embraceCoreVersion")
        // Wraps the user's version so the strategies below pin their integrations to it; a
        // declared core version X makes every rule use X.
        EmbraceDependencyMetadata.Core(embraceCoreVersion)
    }
}

/**
 * Automatically installs the embrace sdk core as well as the different integrations that embrace provides.
 *
 * @param installDependenciesStrategies set of strategies used for installing embrace dependencies.
 */
fun Project.installDependencies(
    installDependenciesStrategies: Set<InstallDependencyStrategyRegistrar> = installStrategies
) {
    // getByType throws if the internal extension was not added before this runs.
    val embraceExtension = extensions.getByType(EmbraceExtensionInternal::class.java)

    // This is checked once when the plugin configures, so the rules below are never registered
    // when injection is disabled.
    if (embraceExtension.disableDependencyInjection.get()) {
        logger.info("Embrace dependencies will not be automatically installed because dependency injection is disabled.")
        return
    }

    // The work runs lazily, when the implementation configuration's dependencies are first
    // resolved, which lets the user's own core declaration be seen before a default is chosen.
    configurations.named("implementation").configure { configuration ->
        configuration.withDependencies { dependencySet ->
            val embraceCoreDependencyMetadata = installEmbraceCoreSdk(dependencySet)
            // Rules are registered only after the core version is known, because each integration
            // is pinned to that version.
            dependencies.components { component ->
                installDependenciesStrategies.forEach { installStrategy ->
                    if (installStrategy == JetpackComposeDependencyStrategy && embraceExtension.disableComposeDependencyInjection.getOrElse(false)) {
                        // Returns from this lambda only, so the remaining strategies still
                        // register; an unset compose flag counts as false.
                        return@forEach
                    }
                    // Each registration gets the same core version, whether it was declared or
                    // defaulted.
                    installStrategy.register(
                        component,
                        embraceCoreDependencyMetadata.version
                    )
                }
            }
        }
    }
}
