/*
 * Applies the plugin to test app projects and checks what configuration produces. This covers
 * per-variant values read from embrace-config.json, the tasks registered, the project type and NDK
 * flag, build ids across modules, log output and the test checkpoint file. Most projects come from
 * TestApps.project over a folder that writeApp fills. logged captures Gradle's log events around a
 * block so that warnings and info lines can be asserted. Failures are checked by walking the
 * exception's cause chain, so the plugin's message is found whichever exception carries it.
 */
package io.embrace.android.gradle.swazzler.plugin

import io.embrace.android.gradle.swazzler.SWAZZLER_PLUGIN_ID
import io.embrace.android.gradle.swazzler.TestApps
import io.embrace.android.gradle.swazzler.TestApps.embraceConfig
import io.embrace.android.gradle.swazzler.TestApps.embraceInternal
import io.embrace.android.gradle.swazzler.TestApps.writeApp
import io.embrace.android.gradle.swazzler.util.ProjectType
import java.io.File
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.internal.logging.events.LogEvent
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.slf4j.LoggerFactory

class SwazzlerPluginTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Every app gets the default config in src/main, with any extra files written alongside it.
     */
    private fun app(vararg files: Pair<String, String>) =
        writeApp(tmp.newFolder(), "src/main/embrace-config.json" to embraceConfig(), *files)

    /** The messages Gradle's loggers log while [block] runs. */
    private fun logged(block: () -> Unit): List<String> {
        // The cast binds this helper to Gradle's SLF4J logger context, whose output listener
        // carries every log event.
        val context = LoggerFactory.getILoggerFactory() as OutputEventListenerBackedLoggerContext
        val gradle = context.outputEventListener
        val messages = mutableListOf<String>()
        // Each LogEvent's message is recorded, and every event is then passed on to Gradle's
        // listener, so normal output still appears.
        context.setOutputEventListener { event ->
            if (event is LogEvent) messages += event.message
            gradle.onOutput(event)
        }
        // The finally block restores Gradle's listener even if block throws, so later logging no
        // longer goes into this list.
        try {
            block()
        } finally {
            context.setOutputEventListener(gradle)
        }
        return messages
    }

    @Test
    fun `configures each variant from its config and registers its tasks, whichever plugin comes first`() {
        // Both plugin orders are tried, since configuration must give the same result whichever
        // plugin is applied first.
        for (swazzlerFirst in listOf(false, true)) {
            val project = TestApps.project(
                app("src/release/embrace-config.json" to embraceConfig(appId = "rel01", apiToken = "rel-token")),
                swazzlerFirst
            )
            val variants = project.embraceInternal.variants
            assertEquals(TestApps.APP_ID, variants.getByName("debug").appId.get())
            assertEquals("rel01", variants.getByName("release").appId.get())
            assertEquals(TestApps.API_TOKEN, variants.getByName("debug").apiToken.get())
            assertEquals("rel-token", variants.getByName("release").apiToken.get())
            assertEquals("release", variants.getByName("release").buildTypeName.get())
            assertTrue(variants.getByName("release").buildId.get().isNotEmpty())
            // With no native build and no Unity symbols, the type is OTHER and NDK stays off.
            assertEquals(ProjectType.OTHER, project.embraceInternal.projectType.get())
            assertFalse(project.embraceInternal.ndkEnabled.get())
            assertTrue(project.tasks.names.containsAll(listOf("injectEmbraceResourcesDebug", "injectEmbraceResourcesRelease")))
        }
    }

    @Test
    fun `a config without app id stops configuration with the plugin's message`() {
        try {
            TestApps.project(writeApp(tmp.newFolder(), "src/main/embrace-config.json" to embraceConfig(appId = null)))
            fail("configuration went on")
        } catch (e: Exception) {
            // Collects the non-null message of e and of each cause in turn, so the plugin's text
            // is found at whatever depth it sits.
            val messages = generateSequence(e as Throwable) { it.cause }.mapNotNull { it.message }.toList()
            assertTrue(messages.toString(), messages.any { PluginErrorMessages.getNotSetAppIdError() in it })
        }
    }

    @Test
    fun `a swazzler json left in the project gives the warning that it is no longer read`() {
        val messages = logged { TestApps.project(app("swazzler.json" to "{}")) }
        assertTrue(messages.toString(), messages.any { it.endsWith("swazzler.json is no longer read. Move its values to embrace-config.json " +
            "in app/src/main (or a variant folder) and delete it.") })
    }

    @Test
    fun `embrace logLevel sets what the plugin logs`() {
        // The entry line is expected only when gradle.properties sets embrace.logLevel=info, and
        // not at the default level.
        val entry = "Embrace plugin entry point for project=app."
        assertTrue(logged { TestApps.project(app("gradle.properties" to "embrace.logLevel=info")) }.any { it.startsWith(entry) })
        assertFalse(logged { TestApps.project(app()) }.any { it.startsWith(entry) })
    }

    @Test
    fun `project type and NDK flag follow the native build, Unity symbols or neither`() {
        // A CMake path makes the project NATIVE with NDK on, and each ndkUploadTask must depend on
        // the matching externalNativeBuild task.
        val native = TestApps.project(app(), configure = {
            it.extensions.getByType(com.android.build.gradle.AppExtension::class.java)
                .externalNativeBuild.cmake.path = File(it.projectDir, "CMakeLists.txt")
        })
        assertEquals(ProjectType.NATIVE, native.embraceInternal.projectType.get())
        assertTrue(native.embraceInternal.ndkEnabled.get())
        for (variant in listOf("Debug", "Release")) {
            // getDependencies(null) lists the task's dependencies without naming a requesting
            // task.
            val dependencies = native.tasks.getByName("ndkUploadTask$variant").taskDependencies.getDependencies(null).map { it.name }
            assertTrue(dependencies.toString(), "externalNativeBuild$variant" in dependencies)
        }

        // A libunity.sym.so under unityLibrary/symbols is enough to make the type UNITY and turn
        // NDK on.
        val unity = TestApps.project(app("unityLibrary/symbols/arm64-v8a/libunity.sym.so" to "x"))
        assertEquals(ProjectType.UNITY, unity.embraceInternal.projectType.get())
        assertTrue(unity.embraceInternal.ndkEnabled.get())

        // An ndk-build path still gives NATIVE, but ndk_enabled false in the config keeps NDK off.
        val optedOut = TestApps.project(
            writeApp(tmp.newFolder(), "src/main/embrace-config.json" to """{"app_id": "abcde", "api_token": "t0123456789", "ndk_enabled": false}"""),
            configure = {
                it.extensions.getByType(com.android.build.gradle.AppExtension::class.java)
                    .externalNativeBuild.ndkBuild.path = File(it.projectDir, "Android.mk")
            })
        assertEquals(ProjectType.NATIVE, optedOut.embraceInternal.projectType.get())
        assertFalse(optedOut.embraceInternal.ndkEnabled.get())
    }

    @Test
    fun `every module of a build gets the same build id for a variant, and variants get different ones`() {
        // The projects are built by hand under one root, rather than through TestApps.project, so
        // that both modules share the same build.
        val root = ProjectBuilder.builder().withProjectDir(tmp.newFolder()).build()
        val modules = listOf("app", "feature").map { name ->
            ProjectBuilder.builder().withParent(root).withName(name).build().also { module ->
                File(module.projectDir, "src/main/embrace-config.json").apply { parentFile.mkdirs() }.writeText(embraceConfig())
                module.pluginManager.apply("com.android.application")
                module.pluginManager.apply(SWAZZLER_PLUGIN_ID)
                module.extensions.getByType(com.android.build.gradle.AppExtension::class.java).apply {
                    declareVariant("debug")
                    declareVariant("release")
                }
                (module as ProjectInternal).evaluate()
            }
        }
        val (app, feature) = modules.map { it.embraceInternal.variants }
        // Modules share the release build id, while debug and release differ within one module.
        assertEquals(app.getByName("release").buildId.get(), feature.getByName("release").buildId.get())
        assertNotEquals(app.getByName("release").buildId.get(), app.getByName("debug").buildId.get())
    }

    @Test
    fun `test checkpoints are written to the root project only when enabled`() {
        // The file goes to rootDir and records a started flag along with the registered task
        // names.
        val enabled = TestApps.project(app("gradle.properties" to "embrace.testingCheckpoints=true"))
        val checkpoints = File(enabled.rootDir, "test_checkpoints.txt").readText()
        assertTrue(checkpoints, checkpoints.contains("\"started\":\"true\""))
        assertTrue(checkpoints, checkpoints.contains("injectEmbraceResourcesRelease"))

        val disabled = TestApps.project(app())
        assertFalse(File(disabled.rootDir, "test_checkpoints.txt").exists())
    }
}
