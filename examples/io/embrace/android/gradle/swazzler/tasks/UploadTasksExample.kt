/*
 * Runs the plugin's upload and injection tasks in-process. buildUploadApp stages and configures
 * the app, and uploadTasksInOrder derives a run order from task dependencies and finalizers.
 * runTask then executes each task and marks it done, so later tasks can read its outputs. main
 * seeds the backend with the credentials from the app's config file. After every task it prints
 * that task's output files and only the requests the backend received while it ran.
 */
package io.embrace.android.gradle.swazzler.tasks

import com.google.gson.JsonParser
import io.embrace.android.gradle.swazzler.buildAppProject
import io.embrace.android.gradle.swazzler.plugin.GradleTask
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import java.io.File
import java.nio.file.Files
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.tasks.TaskExecutionOutcome
import org.gradle.api.internal.tasks.TaskStateInternal
import org.gradle.api.tasks.Copy
import stubs.embrace.BackendStandIn

/**
 * Runs the upload and injection tasks of the app folder's release variant against
 * the backend stand-in, and prints what each task wrote and what the stand-in received.
 *
 * Arguments: the app folder (default examples/apps/upload-app) and the stand-in's store folder
 * (default target/swazzler-backend; kept between runs, so a second run's NDK handshake asks for
 * nothing it already holds).
 */
fun main(args: Array<String>) {
    val appDir = File(args.getOrElse(0) { "examples/apps/upload-app" })
    val storeDir = File(args.getOrElse(1) { "target/swazzler-backend" }).apply { mkdirs() }
    // The app_id and api_token from the config become the credentials the backend accepts.
    val config = JsonParser.parseString(File(appDir, "src/main/embrace-config.json").readText()).asJsonObject
    BackendStandIn(storeDir, mapOf(config["app_id"].asString to config["api_token"].asString)).use { backend ->
        println("Backend stand-in at ${backend.baseUrl}, storing into ${storeDir.path}")
        val project = buildUploadApp(appDir, backend.baseUrl)
        for (task in uploadTasksInOrder(project)) {
            // Recording the count first means only this task's requests are printed.
            val before = backend.received.size
            runTask(task)
            println("${task.name}:")
            // Output directories are expanded into their files, and paths are printed relative to
            // the project.
            task.outputs.files.files.flatMap { it.walkTopDown().filter(File::isFile).toList() }.forEach { file ->
                println("  wrote ${file.relativeTo(project.projectDir)} (${file.length()} bytes)")
                // XML outputs are printed in full, line by line.
                if (file.extension == "xml") file.readLines().forEach { println("    $it") }
            }
            backend.received.drop(before).forEach { println("  stand-in received: $it") }
        }
    }
    // Gradle's and Sentry's worker threads would keep the JVM alive.
    exitProcess(0)
}

/**
 * Builds the app over a copy of [appDir] whose gradle.properties points the plugin at [baseUrl].
 * Its release variant has the native tasks the plugin hooks into: minify (R8), the React Native
 * bundle copy and package; the symbols folder is the custom symbols directory. [debuggable] makes
 * the release variant debuggable.
 */
fun buildUploadApp(appDir: File, baseUrl: String, debuggable: Boolean = false): Project {
    val staged = File(Files.createTempDirectory("upload-app").toFile(), appDir.name)
    appDir.copyRecursively(staged)
    // The leading newline keeps the appended property on its own line.
    File(staged, "gradle.properties").appendText("\nembrace.baseUrl=$baseUrl\n")
    return buildAppProject(staged, configure = { project ->
        project.tasks.register("minifyReleaseWithR8")
        project.tasks.register("packageRelease")
        project.tasks.register("copyReleaseBundledJs", Copy::class.java)
        project.extensions.getByType(SwazzlerExtension::class.java).customSymbolsDirectory.set("symbols")
    }) { android ->
        android.declareVariant("release", versionName = "1.0", debuggable = debuggable)
    }.also { project ->
        // Resolving the copy task's dependencies registers the source map task, as Gradle does
        // when it plans a build.
        project.tasks.getByName("copyReleaseBundledJs").let { it.taskDependencies.getDependencies(it) }
    }
}

/**
 * The plugin's tasks in the order Gradle would run them: after what they depend on and after the
 * tasks they finalize.
 */
fun uploadTasksInOrder(project: Project): List<GradleTask> {
    // A snapshot of all tasks, searched for finalizers on every visit.
    val all = project.tasks.toList()
    val ordered = LinkedHashSet<Task>()
    // A depth-first post-order walk: a task is added only after its dependencies and the tasks it
    // finalizes. For example, if upload depends on generate, generate comes first.
    fun visit(task: Task) {
        // A task already placed is skipped, so shared dependencies appear only once.
        if (task in ordered) return
        task.taskDependencies.getDependencies(task).forEach { visit(it) }
        // Tasks whose finalizedBy includes this task are the ones it finalizes, and they are
        // placed before it.
        all.filter { task in it.finalizedBy.getDependencies(it) }.forEach { visit(it) }
        ordered += task
    }
    // Roots are visited in name order, so the result is the same on every run.
    all.filterIsInstance<GradleTask>().sortedBy { it.name }.forEach { visit(it) }
    // Tasks that are not plugin tasks, such as the registered minify task, shape the order but are
    // dropped from the result.
    return ordered.filterIsInstance<GradleTask>()
}

/**
 * Runs a task's actions and marks it done, as Gradle's executer would (the outputs of a done task
 * may be read by the tasks after it).
 */
fun runTask(task: Task) {
    // Actions run in order, and the EXECUTED outcome then records the task as run.
    task.actions.forEach { it.execute(task) }
    (task.state as TaskStateInternal).setOutcome(TaskExecutionOutcome.EXECUTED)
}
