/*
 * Runs the plugin's reporting twice against one backend object. buildReportApp stages a copy of
 * the app with extra gradle.properties, printDependencies shows what dependency resolution yields,
 * and finishBuild delivers task results and closes the build services. The printed results come
 * after those finishBuild calls. The backend lives across both builds and is closed by use when
 * main leaves, and its store folder is new on every run.
 */
package io.embrace.android.gradle.swazzler.report

import io.embrace.android.gradle.swazzler.buildAppProject
import io.embrace.android.gradle.swazzler.tasks.runTask
import java.io.File
import java.nio.file.Files
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.artifacts.result.ResolvedDependencyResult
import stubs.embrace.BackendStandIn

/**
 * Builds the app folder given as argument (default examples/apps/report-app; it
 * uses OkHttp and has a local repository of library descriptors) against the backend stand-in,
 * runs one plugin task, finishes the build and prints the dependencies the plugin added to
 * `implementation`, what its metadata rules added to the resolved libraries, and the build data the
 * stand-in received. A second build, on the Transform API, ends with a task failure that matches the
 * IronSource known issue and prints the plugin's remediation text.
 */
fun main(args: Array<String>) {
    val appDir = File(args.firstOrNull() ?: "examples/apps/report-app")
    // A fresh temporary store, so the listing shows only this run's uploads.
    val storeDir = Files.createTempDirectory("report-backend").toFile()
    BackendStandIn(storeDir, emptyMap()).use { backend ->
        println("== Build 1: release variant, backend stand-in at ${backend.baseUrl}")
        val project = buildReportApp(appDir, mapOf("embrace.baseUrl" to backend.baseUrl))
        printDependencies(project)
        // Runs one plugin task directly; runTask also marks it as executed.
        val task = project.tasks.getByName("injectEmbraceResourcesRelease")
        runTask(task)
        println("Ran ${task.name}; finishing the build")
        // A null failure reports the task as a success. Each throwable returned from stopping a
        // service is printed along with its cause.
        finishBuild(project, mapOf(task.name to null)).forEach { println("Build failed: ${it.message} ${it.cause?.message}") }
        println("Stand-in received:")
        // listFiles returns null for a folder the backend never created, so that folder is
        // skipped. Files are sorted for a stable order.
        listOf("static_build_data", "dynamic_build_data").forEach { folder ->
            File(storeDir, folder).listFiles()?.sorted()?.forEach { println("  $folder/${it.name}: ${it.readText()}") }
        }

        println()
        println("== Build 2: Transform API (AGP 7.4.2), a transform task fails on case-colliding classes")
        // Setting useAsmTransformApi to false together with AGP 7.4.2 sends the plugin down the
        // Transform path.
        val failing = buildReportApp(
            appDir,
            mapOf("embrace.baseUrl" to backend.baseUrl, "embrace.useAsmTransformApi" to "false"),
            agpVersion = "7.4.2"
        )
        // The failure is only described here: no transform actually runs. The text, whose two
        // class names differ only in case, reaches listeners through the failed task's event.
        val failure = "Execution failed for task ':report-app:transformClassesWithSwazzleForRelease'. " +
            "java.lang.NoClassDefFoundError: com/ironsource/mediationsdk/a (actually defines class com/ironsource/mediationsdk/A)"
        println("Task transformClassesWithSwazzleForRelease failed: $failure")
        // Each throwable from stopping the services is printed with its message and then its
        // cause's message.
        finishBuild(failing, mapOf("transformClassesWithSwazzleForRelease" to failure)).forEach {
            println("Build failed at its end: ${it.message}")
            println(it.cause?.message)
        }
    }
    // Gradle's build event threads of the two builds would keep the JVM alive.
    exitProcess(0)
}

/**
 * The app over a copy of [appDir] with [properties] added to its gradle.properties; its build
 * script part declares the local repository and OkHttp, and the release variant.
 */
fun buildReportApp(appDir: File, properties: Map<String, String>, agpVersion: String = "8.7.0"): Project {
    // Working on a temporary copy keeps the appended properties out of appDir itself.
    val staged = File(Files.createTempDirectory("report-app").toFile(), appDir.name)
    appDir.copyRecursively(staged)
    // The leading "\n" puts the first entry on its own line even if the file lacks a trailing
    // newline; {a: 1, b: 2} appends "\na=1\nb=2".
    File(staged, "gradle.properties").appendText(properties.entries.joinToString("\n", "\n") { "${it.key}=${it.value}" })
    return buildAppProject(staged, agpVersion = agpVersion, configure = { project ->
        project.repositories.maven { it.setUrl(project.file("repo")) }
        project.dependencies.add("implementation", "com.squareup.okhttp3:okhttp:4.12.0")
    }) { android ->
        android.declareVariant("release", versionName = "1.0")
    }
}

/**
 * What the app declared, what `implementation` holds once Gradle asks for its dependencies, and
 * the libraries it resolves to with their own dependencies (where the metadata rules add theirs).
 */
private fun printDependencies(project: Project) {
    val implementation = project.configurations.getByName("implementation")
    val declared = implementation.dependencies.map { "${it.group}:${it.name}:${it.version}" }
    // Unlike the declared set, incoming.dependencies also holds dependencies added while Gradle
    // prepares the configuration.
    val all = implementation.incoming.dependencies.map { "${it.group}:${it.name}:${it.version}" }
    println("Declared by the app in implementation: $declared")
    // Subtracting a set keeps the list's order and drops every declared coordinate.
    println("Added to implementation by the plugin: ${all - declared.toSet()}")
    println("Resolved libraries and their dependencies (the plugin's metadata rules add the embrace integrations):")
    implementation.incoming.resolutionResult.allComponents.forEach { component ->
        val dependencies = component.dependencies.map {
            (it as? ResolvedDependencyResult)?.selected?.id?.displayName ?: it.requested.displayName
        }
        println("  ${component.id.displayName} -> $dependencies")
    }
}
