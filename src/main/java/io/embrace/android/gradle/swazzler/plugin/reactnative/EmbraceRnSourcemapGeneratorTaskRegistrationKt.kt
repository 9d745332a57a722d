package io.embrace.android.gradle.swazzler.plugin.reactnative

import org.gradle.api.Project
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider

/**
 * The gzip JSON of bundle and source map that the generator task writes for [variantName].
 */
internal fun rnSourcemapJsonFile(project: Project, variantName: String): Provider<RegularFile> =
    project.layout.buildDirectory.file("outputs/embrace/react/$variantName/sourcemap.json")
