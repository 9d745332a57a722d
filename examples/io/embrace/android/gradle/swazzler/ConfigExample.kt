/*
 * Builds the app project with a debug and a release variant, then prints, for each variant, what
 * the swazzler plugin's internal extension resolved and which GradleTask tasks belong to it. A
 * failed build prints every message along its cause chain and exits with 1. Otherwise the run
 * exits with 0.
 */
package io.embrace.android.gradle.swazzler

import io.embrace.android.gradle.swazzler.plugin.EMBRACE_EXTENSION_INTERNAL_NAME
import io.embrace.android.gradle.swazzler.plugin.GradleTask
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import java.io.File
import kotlin.system.exitProcess

/**
 * Applies the plugin to the app folder given as argument (default
 * examples/apps/demo) with a debug and a release variant, and prints what configuration gave each
 * variant and the plugin tasks registered for it.
 */
fun main(args: Array<String>) {
    val appDir = File(args.firstOrNull() ?: "examples/apps/demo")
    val project = try {
        buildAppProject(appDir) { android ->
            android.declareVariant("debug", versionName = "1.0")
            android.declareVariant("release", versionName = "1.0")
        }
    } catch (e: Exception) {
        // Configuration failed: print the plugin's message and what led to it.
        println("Configuration failed:")
        generateSequence(e as Throwable) { it.cause }.forEach { println("  ${it.message}") }
        exitProcess(1)
    }
    val extension = project.extensions.getByName(EMBRACE_EXTENSION_INTERNAL_NAME) as EmbraceExtensionInternal
    val taskNames = project.tasks.withType(GradleTask::class.java).names
    // When variant names overlap, the longest match decides. With release and freeRelease, a task
    // ending in FreeRelease ends with both names and goes to freeRelease. A task matching no
    // variant is printed under none.
    val variantNames = extension.variants.names
    for (variant in extension.variants) {
        // A task belongs to the variant whose capitalized name is the longest ending of its name.
        val tasks = taskNames.filter { name ->
            variantNames.filter { name.endsWith(it.replaceFirstChar { c -> c.uppercase() }) }.maxByOrNull { it.length } == variant.name
        }
        println("Variant ${variant.name}:")
        println("  app id       ${variant.appId.orNull}")
        println("  build id     ${variant.buildId.orNull}")
        // These two values are project-wide, so every variant prints the same.
        println("  project type ${extension.projectType.get()}")
        println("  NDK enabled  ${extension.ndkEnabled.get()}")
        println("  tasks        ${tasks.joinToString(", ")}")
    }
    // The build services' event threads outlive the build ProjectBuilder never finishes.
    exitProcess(0)
}
