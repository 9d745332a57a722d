/*
 * Exercises the plugin's Transform registration without a real build. buildAppProject configures
 * the app, runTransform feeds the plugin's single registered transform, and classFiles with
 * entryHooks inspect what it rewrote. The steps run strictly in sequence: compile the app,
 * transform it, print the hooks for the class folder and then the jar, and finally generate and
 * clean the rules file through the same project.
 */
package io.embrace.android.gradle.swazzler.oldtransform

import com.android.build.gradle.AppExtension
import com.google.gson.JsonParser
import io.embrace.android.gradle.swazzler.buildAppProject
import io.embrace.android.gradle.swazzler.instrumentation.classFiles
import io.embrace.android.gradle.swazzler.instrumentation.entryHooks
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import okhttp3.OkHttpClient
import org.gradle.api.Project
import java.io.File
import java.util.jar.JarFile
import javax.tools.ToolProvider
import kotlin.system.exitProcess

/**
 * Applies the plugin to the app folder given as first argument (default examples/apps/asm-app,
 * its build script skipping SkippedClickListener.class) with a release variant, on AGP 4.1.3, so the plugin takes
 * the Transform path. Then does AGP's part: compiles the app's sources, calls the registered transform over the
 * app's classes and its OkHttp jar, writes the outputs under the second argument (default target/transform-app),
 * prints which methods received which hook, and runs the swazzling rules tasks.
 */
fun main(args: Array<String>) {
    // Gradle's logging takes over standard error, and its build services keep the JVM alive: report and exit here.
    val failure = runCatching { run(args) }.exceptionOrNull()
    failure?.printStackTrace(System.out)
    exitProcess(if (failure == null) 0 else 1)
}

private fun run(args: Array<String>) {
    val appDir = File(args.getOrNull(0) ?: "examples/apps/asm-app")
    // The output folder is wiped first, so files from an earlier run never show up among this
    // run's outputs.
    val outDir = File(args.getOrNull(1) ?: "target/transform-app").absoluteFile.apply { deleteRecursively() }
    val project = buildAppProject(appDir, agpVersion = "4.1.3", configure = { project ->
        project.extensions.getByType(SwazzlerExtension::class.java).classSkipList.add("SkippedClickListener")
    }) { android -> android.declareVariant("release", versionName = "1.0") }
    // single() throws unless the plugin registered exactly one transform on the app extension.
    val transform = project.extensions.getByType(AppExtension::class.java).transforms.single()
    println("Registered transform: ${transform.name} (incremental: ${transform.isIncremental})")

    val classesDir = File(outDir, "app-classes").apply { mkdirs() }
    val sources = File(project.projectDir, "src/main/java").walkTopDown().filter { it.name.endsWith(".java") }.map { it.path }
    // Compiles against this JVM's own classpath, so that classpath must hold whatever the app
    // sources import. A result of 0 means success, and the compiler exists only when running on a
    // JDK.
    val compiled = ToolProvider.getSystemJavaCompiler()
        .run(null, null, null, "-classpath", System.getProperty("java.class.path"), "-d", classesDir.path, *sources.toList().toTypedArray())
    check(compiled == 0) { "The app's sources did not compile" }
    // The jar that OkHttpClient was loaded from, found through its code source, serves as the
    // library input.
    val okHttpJar = File(OkHttpClient::class.java.protectionDomain.codeSource.location.toURI())

    val out = File(outDir, "out")
    // Passing no changed map makes the run non-incremental, and every jar is reported as ADDED.
    runTransform(transform, "release", listOf(classesDir), listOf(okHttpJar), out)
    // runTransform names folder outputs after the input folder, so the rewritten classes land in
    // out/classes/app-classes.
    classFiles(File(out, "classes/${classesDir.name}")).forEach { (path, bytes) ->
        println(path)
        val hooks = entryHooks(bytes)
        if (hooks.isEmpty()) println("  no hook")
        hooks.forEach { (method, hook) -> println("  $method <- $hook") }
    }
    // Jar outputs keep the input jar's base name, so the rewritten OkHttp jar sits in out/jars
    // under that same name.
    val outJar = File(out, "jars/${okHttpJar.nameWithoutExtension}.jar")
    // Unlike the folder listing, only jar classes that received a hook are printed.
    JarFile(outJar).use { jar ->
        jar.entries().toList().filter { it.name.endsWith(".class") }.forEach { entry ->
            entryHooks(jar.getInputStream(entry).readBytes()).forEach { (method, hook) ->
                println("${outJar.name}!/${entry.name}\n  $method <- $hook")
            }
        }
    }
    println("Rewritten outputs written to $out")

    val rulesFile = File(project.projectDir, "embrace-swazzling-rules.json")
    runTask(project, "generateEmbraceSwazzlingRulesForRelease")
    // The rules JSON carries a version under "v" and, under "r", a map from jar name to the
    // classes left unswazzled.
    val rules = JsonParser.parseString(rulesFile.readText()).asJsonObject
    println("embrace-swazzling-rules.json (v${rules["v"]}), classes left unswazzled per jar:")
    rules.getAsJsonObject("r").entrySet().forEach { (jar, classes) ->
        println("  $jar: ${classes.asJsonArray.size()} ${classes.asJsonArray.take(3).joinToString { it.asString }}...")
    }
    runTask(project, "cleanEmbraceSwazzlingRulesForRelease")
    println("After cleanEmbraceSwazzlingRulesForRelease, the rules file exists: ${rulesFile.exists()}")
}

/**
 * Runs only the task's own actions, in order. Dependencies, up-to-date checks and task state are
 * left untouched.
 */
private fun runTask(project: Project, name: String) {
    val task = project.tasks.getByName(name)
    task.actions.forEach { it.execute(task) }
}
