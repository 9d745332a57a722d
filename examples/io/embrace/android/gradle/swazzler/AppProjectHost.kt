/*
 * Builds a Gradle Project for an Android app folder in-process, so the swazzler plugin can be
 * applied and evaluated without a real Gradle run. buildAppProject copies the folder and creates
 * the project, then installs the folder's gradle.properties through useGradleProperties. Next it
 * applies the two plugins in the chosen order, declares the variants, runs the caller's configure
 * and evaluates. HostGradleProperties is a single object shared by every build in the JVM, so
 * builds must run one after another, and each call replaces its values.
 */
package io.embrace.android.gradle.swazzler

import com.android.build.gradle.AppExtension
import java.io.File
import java.lang.reflect.Modifier
import java.nio.file.Files
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Properties
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.internal.properties.GradleProperties
import org.gradle.initialization.DefaultGradlePropertiesController
import org.gradle.initialization.GradlePropertiesController
import org.gradle.testfixtures.ProjectBuilder

/**
 * The plugin's id, as in src/main/resources/META-INF/gradle-plugins.
 */
const val SWAZZLER_PLUGIN_ID = "io.embrace.android.gradle.swazzler"

/**
 * The host's part of a Gradle build of an Android app, and no more: copies the app folder [appDir]
 * (its embrace-config.json files, gradle.properties and sources) to a fresh folder, builds a
 * Project over the copy with Gradle's ProjectBuilder, applies the Android application plugin
 * (stand-in from stubs/, reporting AGP [agpVersion], 8.7.0 unless given) with the variants [declareVariants] declares,
 * and the swazzler plugin (after AGP, or before it with [swazzlerFirst]), then evaluates.
 *
 * The app's gradle.properties are the build's Gradle properties (providers.gradleProperty).
 * [configure] runs before evaluation, like the app's build script.
 *
 * Run a start with:
 * mvn -B -q test-compile exec:exec -Dexec.executable=java -Dexec.args="--add-opens java.base/java.lang=ALL-UNNAMED -classpath %classpath <MainClass> <args>"
 */
fun buildAppProject(
    appDir: File,
    agpVersion: String = "8.7.0",
    swazzlerFirst: Boolean = false,
    configure: (Project) -> Unit = {},
    declareVariants: (AppExtension) -> Unit
): Project {
    require(appDir.isDirectory) { "No app folder at ${appDir.absolutePath}" }
    // This is a global value, set before any plugin is applied so the Android plugin reports this
    // version. A later call with another version changes it for every project.
    com.android.Version.ANDROID_GRADLE_PLUGIN_VERSION = agpVersion
    // Each call gets its own temp folder, so the build never writes into appDir and separate runs
    // don't see each other's output.
    val workDir = Files.createTempDirectory("swazzler-app").toFile()
    val projectDir = File(workDir, appDir.name)
    appDir.copyRecursively(projectDir)

    val project = ProjectBuilder.builder()
        .withProjectDir(projectDir)
        .withGradleUserHomeDir(File(workDir, "gradle-user-home"))
        .withName(appDir.name)
        .build()
    // This must come before the plugins are applied, so that anything they read through Gradle
    // properties sees the app's values.
    useGradleProperties(project, File(projectDir, "gradle.properties"))
    // swazzlerFirst only moves the swazzler plugin ahead of the Android plugin; both plugins are
    // always applied.
    if (swazzlerFirst) project.pluginManager.apply(SWAZZLER_PLUGIN_ID)
    project.pluginManager.apply("com.android.application")
    if (!swazzlerFirst) project.pluginManager.apply(SWAZZLER_PLUGIN_ID)
    // The AppExtension exists only after the Android plugin is applied, so variants are declared
    // after that.
    declareVariants(project.extensions.getByType(AppExtension::class.java))
    configure(project)
    (project as ProjectInternal).evaluate()
    return project
}

/**
 * The Gradle properties of the builds made here, one build at a time.
 */
private object HostGradleProperties : GradleProperties {
    /**
     * useGradleProperties replaces the whole map for each build and never changes it in place.
     */
    @Volatile
    var values: Map<String, Any> = emptyMap()

    override fun find(propertyName: String): Any? = values[propertyName]
    /**
     * Entries of properties win on a shared key: values a=1 merged with a=2 give a=2.
     */
    override fun mergeProperties(properties: Map<String, Any>): Map<String, Any> = values + properties
    override fun getProperties(): Map<String, Any> = values
}

/**
 * ProjectBuilder gives every build an empty set of Gradle properties, kept by services the builds
 * of a JVM share, and reads no gradle.properties; that set is replaced here, once, by
 * [HostGradleProperties], which holds the values of [propertiesFile], as Gradle would read them.
 */
private fun useGradleProperties(project: Project, propertiesFile: File) {
    // A missing file gives no properties; each loaded entry becomes a string key with its value as
    // Properties read it.
    HostGradleProperties.values = Properties().apply { if (propertiesFile.isFile) propertiesFile.reader().use { load(it) } }
        .entries.associate { (key, value) -> key.toString() to value as Any }
    // The controller's override covers lookups made through it, but the registry can still hand
    // out the empty instance; the search below deals with that.
    val services = (project as ProjectInternal).services
    (services.get(GradlePropertiesController::class.java) as DefaultGradlePropertiesController).overrideWith(HostGradleProperties)
    val empty = services.get(GradleProperties::class.java)
    // A second build in the same JVM finds the registry already returning HostGradleProperties and
    // stops here.
    if (empty === HostGradleProperties) return
    // The service registry keeps the instance in one of its internal fields: find it and swap it.
    val seen = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
    fun visit(holder: Any?, depth: Int) {
        // The depth limit of 12 bounds the search in deep object graphs.
        if (holder == null || depth > 12 || !seen.add(holder)) return
        // Arrays, iterables and map values are walked into; apart from those, only objects of
        // Gradle's service classes have their fields opened.
        when (holder) {
            is Array<*> -> holder.forEach { visit(it, depth + 1) }
            is Iterable<*> -> holder.forEach { visit(it, depth + 1) }
            is Map<*, *> -> holder.values.forEach { visit(it, depth + 1) }
            else -> if (holder.javaClass.name.startsWith("org.gradle.internal.service.")) {
                // Fields of the class and of every superclass are checked; static and primitive
                // fields are skipped because they can't hold the instance.
                generateSequence(holder.javaClass as Class<*>) { it.superclass }.flatMap { it.declaredFields.asSequence() }
                    .filter { !Modifier.isStatic(it.modifiers) && !it.type.isPrimitive }
                    .forEach { field ->
                        field.isAccessible = true
                        val value = field.get(holder)
                        // A field holding that exact instance is overwritten, and any other value
                        // is searched further.
                        if (value === empty) field.set(holder, HostGradleProperties) else visit(value, depth + 1)
                    }
            }
        }
    }
    visit(services, 0)
    // Throws IllegalStateException when no field could be swapped, instead of building with empty
    // properties.
    check(services.get(GradleProperties::class.java) === HostGradleProperties) { "Gradle properties could not be set" }
}
