/*
 * Turns a variant name into candidate paths under the build directory and wraps the search in a
 * lazy provider. A bundle or map written after configuration is therefore still found when a task
 * reads the value.
 */
package io.embrace.android.gradle.swazzler.plugin.reactnative

import org.gradle.api.Project
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider

/**
 * Where the React Native Gradle integrations write a variant's JS bundle, newest layout first
 * (paths under the build folder).
 */
private fun bundleLocations(variantName: String) = listOf(
    "generated/assets/createBundle${variantName.capitalize()}JsAndAssets/index.android.bundle",
    "generated/assets/react/$variantName/index.android.bundle"
)

/**
 * Where they write the bundle's source map.
 */
private fun sourcemapLocations(variantName: String) = listOf(
    "generated/sourcemaps/react/$variantName/index.android.bundle.map"
)

/**
 * The variant's bundle, looked up when queried; no value when none of the locations holds one.
 */
fun findRnBundleFile(project: Project, variantName: String): Provider<RegularFile> =
    firstExisting(project, bundleLocations(variantName))

/**
 * The variant's source map, looked up when queried; no value when none of the locations holds one.
 */
fun findRnSourcemapFile(project: Project, variantName: String): Provider<RegularFile> =
    firstExisting(project, sourcemapLocations(variantName))

private fun firstExisting(project: Project, paths: List<String>): Provider<RegularFile> =
    project.provider {
        // Checks the paths in list order and returns the first regular file; a null result gives
        // the provider no value. For release, createBundleReleaseJsAndAssets/index.android.bundle
        // wins over react/release/index.android.bundle when both exist.
        paths.map { project.layout.buildDirectory.file(it).get() }.firstOrNull { it.asFile.isFile }
    }
