/*
 * Runs the Transform that the plugin registers on AGP 4.1.3 over classes compiled on the fly with
 * the system Java compiler, then reads the output tree to see which classes got the click hook.
 * runTransform is given directory inputs, jar inputs and an output folder. Directory output lands
 * under classes/classes and jar output under jars. The tests cover plain and jar inputs, class and
 * jar skip lists, the per-variant disable list, incremental runs driven by a map of changed files,
 * and the tasks that write and clean the rules file.
 */
package io.embrace.android.gradle.swazzler.oldtransform

import com.android.build.api.transform.Status
import com.android.build.api.transform.Transform
import com.android.build.gradle.AppExtension
import io.embrace.android.embracesdk.ViewSwazzledHooks
import io.embrace.android.gradle.swazzler.TestApps
import io.embrace.android.gradle.swazzler.buildAppProject
import io.embrace.android.gradle.swazzler.instrumentation.entryHooks
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.util.JarUtils
import org.gradle.api.Project
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.util.jar.JarFile
import javax.tools.ToolProvider

class SwazzleTransformTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The hook name expected on every swazzled onClick.
     */
    private val hook = TestApps.hook(ViewSwazzledHooks.OnClickListener::class.java, "_preOnClick")

    /**
     * Each call makes a new project in a fresh folder, so two projects in one test keep separate
     * state.
     */
    private fun project(configure: (SwazzlerExtension) -> Unit = {}): Project {
        val app = TestApps.writeApp(tmp.newFolder(), "src/main/embrace-config.json" to TestApps.embraceConfig())
        return buildAppProject(app, agpVersion = "4.1.3", configure = { configure(it.extensions.getByType(SwazzlerExtension::class.java)) }) {
            it.declareVariant("release")
        }
    }

    /**
     * single() fails unless the plugin registered exactly one Transform on the AppExtension.
     */
    private val Project.transform: Transform get() = extensions.getByType(AppExtension::class.java).transforms.single()

    /** Compiles click listeners (or plain classes) named [names] in package [pkg] into a new folder. */
    private fun compileListeners(pkg: String, vararg names: String, listener: Boolean = true): File {
        val src = tmp.newFolder()
        val files = names.map { name ->
            File(src, "$name.java").apply {
                // Each source is a one-line Java class; with listener false it has no onClick, so
                // there is nothing to hook.
                writeText(if (listener) "package $pkg; public class $name implements android.view.View.OnClickListener { public void onClick(android.view.View v) {} }" else "package $pkg; public class $name {}")
            }.path
        }
        val out = File(tmp.newFolder(), "classes")
        // Compiles against the test JVM's classpath so that android.view.View and its
        // OnClickListener resolve.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"), "-d", out.path, *files.toTypedArray())
        return out
    }

    /**
     * Keeps only the hook names and drops which method each one sits on; the list is empty for an
     * unhooked class.
     */
    private fun hooks(file: File) = entryHooks(file.readBytes()).values.toList()

    @Test
    fun registeredTransformHooksAClickListener() {
        val classes = compileListeners("app", "Click")
        val out = tmp.newFolder()
        runTransform(project().transform, "release", listOf(classes), emptyList(), out)
        // Directory inputs come out under classes/classes with their package path kept.
        assertEquals(listOf(hook), hooks(File(out, "classes/classes/app/Click.class")))
    }

    @Test
    fun jarIsSwazzledAndRepackedWithEncodedNamesAndTheSkipListStillApplies() {
        val jar = File(tmp.root, "lib.jar")
        JarUtils.createJarFileFromDirectory(jar, compileListeners("lib", "Click", "Skipped"), false)
        val out = tmp.newFolder()
        val project = project {
            it.encodeExtractedFileNames.set(true)
            // The plain name Skipped in classSkipList is enough to leave lib/Skipped.class inside
            // the jar unhooked.
            it.classSkipList.add("Skipped")
        }
        runTransform(project.transform, "release", emptyList(), listOf(jar), out)
        // The repacked jar still lists its entries under their original lib/ names, so both
        // classes are found by path.
        JarFile(File(out, "jars/lib.jar")).use { outJar ->
            assertEquals(listOf("lib/Click.class", "lib/Skipped.class"), outJar.entries().toList().map { it.name }.sorted())
            val hooks = { name: String -> entryHooks(outJar.getInputStream(outJar.getEntry(name)).readBytes()).values.toList() }
            assertEquals(listOf(hook), hooks("lib/Click.class"))
            assertEquals(emptyList<String>(), hooks("lib/Skipped.class"))
        }
    }

    @Test
    fun skipListsLeaveClassesAndJarsAsTheyAre() {
        val classes = compileListeners("app", "Click", "Skipped")
        // ReactClick is copied into the same class folder under com/facebook/react, and it is
        // expected to stay unhooked even though no skip list names it.
        compileListeners("com.facebook.react", "ReactClick").copyRecursively(classes)
        val jar = File(tmp.root, "skipme.jar").also { JarUtils.createJarFileFromDirectory(it, compileListeners("lib", "Click"), false) }
        val out = tmp.newFolder()
        val project = project {
            it.classSkipList.add("Skipped")
            // skip* matches skipme.jar, so that jar is copied byte for byte.
            it.jarSkipList.add("skip*")
        }
        runTransform(project.transform, "release", listOf(classes), listOf(jar), out)
        val outClasses = File(out, "classes/classes")
        assertEquals(listOf(hook), hooks(File(outClasses, "app/Click.class")))
        assertEquals(emptyList<String>(), hooks(File(outClasses, "app/Skipped.class")))
        assertEquals(emptyList<String>(), hooks(File(outClasses, "com/facebook/react/ReactClick.class")))
        assertTrue(jar.readBytes().contentEquals(File(out, "jars/skipme.jar").readBytes()))

        val disabledOut = tmp.newFolder()
        // With release in disableSwazzlingForVariants, both the class and the jar pass through
        // without any hook.
        val disabled = project { it.disableSwazzlingForVariants.add("release") }
        runTransform(disabled.transform, "release", listOf(classes), listOf(jar), disabledOut, changed = emptyMap())
        assertEquals(emptyList<String>(), hooks(File(disabledOut, "classes/classes/app/Click.class")))
        assertTrue(jar.readBytes().contentEquals(File(disabledOut, "jars/skipme.jar").readBytes()))
    }

    @Test
    fun incrementalRunTouchesOnlyChangedFiles() {
        val classes = compileListeners("app", "Changed", "Removed", "Untouched")
        val out = tmp.newFolder()
        val transform = project().transform
        runTransform(transform, "release", listOf(classes), emptyList(), out)
        val outApp = File(out, "classes/classes/app")
        // Untouched is deleted and Changed is overwritten with junk in the output, to show that
        // only files in the changed map are rewritten: Untouched stays gone and Changed is rebuilt
        // with its hook.
        File(outApp, "Untouched.class").delete()
        File(outApp, "Changed.class").writeText("stale")
        // A new non-class file marked ADDED must be copied into the output as it is.
        val added = File(classes, "app/res/added.txt").apply { parentFile.mkdirs() }.apply { writeText("new") }
        runTransform(transform, "release", listOf(classes), emptyList(), out, changed = mapOf(
            File(classes, "app/Changed.class") to Status.CHANGED,
            File(classes, "app/Removed.class") to Status.REMOVED,
            added to Status.ADDED,
        ))
        assertEquals(listOf(hook), hooks(File(outApp, "Changed.class")))
        assertEquals("new", File(outApp, "res/added.txt").readText())
        // Removed.class is deleted from the output because it is marked REMOVED, even though its
        // compiled file still sits in the input folder.
        assertFalse(File(outApp, "Removed.class").exists())
        assertFalse(File(outApp, "Untouched.class").exists())
    }

    @Test
    fun rulesFileIsWrittenThenCleaned() {
        val project = project()
        // A jar of classes with nothing to hook; the rules written afterwards list plain.jar with
        // the pattern *.
        val jar = File(tmp.root, "plain.jar").also { JarUtils.createJarFileFromDirectory(it, compileListeners("lib", "Plain", listener = false), false) }
        runTransform(project.transform, "release", listOf(compileListeners("app", "Click")), listOf(jar), tmp.newFolder())
        // The rules file sits in the project directory and is written only when the generate task
        // runs, after the transform.
        val rules = File(project.projectDir, "embrace-swazzling-rules.json")
        runTask(project, "generateEmbraceSwazzlingRulesForRelease")
        // Whitespace is stripped so that the check ignores JSON formatting. The app's class folder
        // gets no entry; only plain.jar appears.
        assertEquals(
            "{\"v\":2,\"r\":{\"plain.jar\":[\"*\"]}}",
            rules.readText().replace(Regex("\\s"), ""),
        )
        runTask(project, "cleanEmbraceSwazzlingRulesForRelease")
        assertFalse(rules.exists())
    }

    /**
     * Runs the task's actions in order directly, outside Gradle's task graph.
     */
    private fun runTask(project: Project, name: String) = project.tasks.getByName(name).let { task -> task.actions.forEach { it.execute(task) } }
}
