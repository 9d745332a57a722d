/*
 * Holds the plugin's user options as lazy Gradle properties, each with a convention that the build
 * script may override. Other code reads them with get() once the script has run, and
 * isSwazzlingDisabled combines the two swazzling switches. Only encodeExtractedFileNames has no
 * convention, so calling get() on it throws while it is unset, and callers need orNull or
 * isPresent.
 */
package io.embrace.android.gradle.swazzler.plugin.extension

import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property

/**
 * The `swazzler { }` block of the app's build script.
 */
abstract class SwazzlerExtension(project: Project) {
    /**
     * The project's ObjectFactory, used only while the properties below are created.
     */
    private val objects = project.objects

    /**
     * Jars (by file name, `*` as wildcard) whose classes are not swazzled.
     */
    val jarSkipList: ListProperty<String> = objects.listProperty(String::class.java).convention(emptyList())

    /**
     * Classes (by name, `*` as wildcard) that are not swazzled.
     */
    val classSkipList: ListProperty<String> = objects.listProperty(String::class.java).convention(emptyList())

    /**
     * Turns swazzling off for every variant.
     */
    val disableSwazzling: Property<Boolean> = objects.property(Boolean::class.java).convention(false)

    /**
     * Names of the variants that are not swazzled.
     */
    val disableSwazzlingForVariants: ListProperty<String> =
        objects.listProperty(String::class.java).convention(emptyList())

    /**
     * Rewrites every output on an incremental build of the old transform.
     */
    val forceIncrementalOverwrite: Property<Boolean> = objects.property(Boolean::class.java).convention(false)

    /**
     * Encodes the names of extracted class files; unset leaves it to the smart default.
     */
    val encodeExtractedFileNames: Property<Boolean> = objects.property(Boolean::class.java)

    /**
     * A folder holding the app's native symbols per architecture, for a native build the plugin
     * doesn't see. Empty means none.
     */
    val customSymbolsDirectory: Property<String> = objects.property(String::class.java).convention("")

    /**
     * Defaults to false, like the two switches below, so nothing is disabled unless the build
     * script sets it.
     */
    val disableDependencyInjection: Property<Boolean> = objects.property(Boolean::class.java).convention(false)

    val disableComposeDependencyInjection: Property<Boolean> =
        objects.property(Boolean::class.java).convention(false)

    val disableRNBundleRetriever: Property<Boolean> = objects.property(Boolean::class.java).convention(false)

    /**
     * Which hooks the ASM instrumentation inserts. Firebase messaging is opt-in.
     */
    val instrumentOnClick: Property<Boolean> = objects.property(Boolean::class.java).convention(true)

    val instrumentOnLongClick: Property<Boolean> = objects.property(Boolean::class.java).convention(true)

    val instrumentWebview: Property<Boolean> = objects.property(Boolean::class.java).convention(true)

    val instrumentOkHttp: Property<Boolean> = objects.property(Boolean::class.java).convention(true)

    val instrumentFirebaseMessaging: Property<Boolean> = objects.property(Boolean::class.java).convention(false)

    /**
     * True when swazzling is off for every variant or when the name is listed. The list match is
     * exact and case-sensitive, so with ["debug"] the variant debug is skipped while Debug and
     * release are not.
     */
    fun isSwazzlingDisabled(variantName: String): Boolean =
        disableSwazzling.get() || disableSwazzlingForVariants.get().contains(variantName)
}
