/*
 * Does AGP's part of instrumenting one release variant by hand. It builds the app project with
 * SkippedClickListener on the plugin's skip list, compiles the app's Java sources with the JDK
 * compiler and passes the classes through AsmHost. Every app class is written under the variant
 * folder and reported. The OkHttp jar on the classpath is instrumented as a dependency and written
 * as a jar, and only its hooked classes are reported. The run exits explicitly because Gradle's
 * threads would otherwise keep the JVM alive.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.extension.AndroidComponentsExtension
import io.embrace.android.gradle.swazzler.buildAppProject
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import okhttp3.OkHttpClient
import java.io.File
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry
import javax.tools.ToolProvider
import kotlin.system.exitProcess

/**
 * Applies the plugin to the app folder given as first argument (default
 * examples/apps/asm-app, its build script skipping SkippedClickListener) with a release variant, on
 * AGP 8, then does AGP's part for that variant: compiles the app's sources, runs the factory the
 * plugin registered over the app's classes and, for scope ALL, over its OkHttp dependency, writes
 * the instrumented classes under the second argument (default target/asm-app) and prints which
 * methods received which hook.
 */
fun main(args: Array<String>) {
    val appDir = File(args.getOrNull(0) ?: "examples/apps/asm-app")
    val outDir = File(args.getOrNull(1) ?: "target/asm-app").absoluteFile
    // The skip list is filled in configure, so it is in place before the project is evaluated.
    val project = buildAppProject(appDir, agpVersion = "8.7.0", configure = { project ->
        project.extensions.getByType(SwazzlerExtension::class.java).classSkipList
            .add("com.example.asmapp.SkippedClickListener")
    }) { android -> android.declareVariant("release", versionName = "1.0") }
    // single() throws unless exactly one variant is known.
    val variant = project.extensions.getByType(AndroidComponentsExtension::class.java).variants.single()
    val instrumentation = variant.instrumentation
    instrumentation.registrations.forEach {
        println("Variant ${variant.name}: ${it.factoryClass.simpleName}, scope ${it.scope}, frames ${instrumentation.framesComputationMode}")
    }

    // The folder is cleared on every run, so classes from an earlier run aren't instrumented
    // again.
    val classesDir = File(outDir, "classes").apply { deleteRecursively(); mkdirs() }
    val sources = File(project.projectDir, "src/main/java").walkTopDown().filter { it.name.endsWith(".java") }.map { it.path }
    // Compiles against this JVM's classpath, which supplies the Android and OkHttp classes the
    // sources import; a nonzero result stops the run at the check below.
    val compiled = ToolProvider.getSystemJavaCompiler()
        .run(null, null, null, "-classpath", System.getProperty("java.class.path"), "-d", classesDir.path, *sources.toList().toTypedArray())
    check(compiled == 0) { "The app's sources did not compile" }

    val host = AsmHost(project, variant)
    val variantDir = File(outDir, "instrumented/${variant.name}").apply { deleteRecursively(); mkdirs() }
    val appClasses = classFiles(classesDir)
    host.instrument(appClasses).forEach { (path, bytes) ->
        File(variantDir, path).apply { parentFile.mkdirs() }.writeBytes(bytes)
        // Every app class is reported and compared with its compiled bytes.
        report(path, bytes, appClasses.getValue(path))
    }

    // The app's dependency, instrumented as AGP does for scope ALL, written as a jar.
    val okHttpJar = File(OkHttpClient::class.java.protectionDomain.codeSource.location.toURI())
    val jarClasses = JarFile(okHttpJar).use { jar ->
        jar.entries().toList().filter { it.name.endsWith(".class") }.associate { it.name to jar.getInputStream(it).readBytes() }
    }
    val outJar = File(variantDir, okHttpJar.name)
    JarOutputStream(outJar.outputStream()).use { out ->
        host.instrument(jarClasses, dependency = true).forEach { (path, bytes) ->
            out.putNextEntry(ZipEntry(path))
            out.write(bytes)
            // Unlike app classes, jar classes are reported only when they received an entry hook.
            if (entryHooks(bytes).isNotEmpty()) report("${okHttpJar.name}!/$path", bytes, jarClasses.getValue(path))
        }
    }
    println("Instrumented classes written to $variantDir")
    // Gradle's build event threads would keep the JVM alive.
    exitProcess(0)
}

private fun report(path: String, bytes: ByteArray, original: ByteArray) {
    val hooks = entryHooks(bytes)
    println(path)
    // A class shows as unchanged only when no factory rewrote it; a class rewritten without an
    // entry hook just prints no hook.
    if (hooks.isEmpty()) println("  no hook${if (bytes.contentEquals(original)) " (class left unchanged)" else ""}")
    hooks.forEach { (method, hook) -> println("  $method <- $hook") }
}
