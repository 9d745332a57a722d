/*
 * Builds test apps for the plugin. Config JSON text and path/text pairs are written into an app
 * folder, which project hands to buildAppProject with debug and release variants unless a test
 * declares others. The remaining helpers turn a method into the owner, name and ASM descriptor
 * string that entryHooks expects, and read the plugin's internal extension from a built project.
 */
package io.embrace.android.gradle.swazzler

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.plugin.EMBRACE_EXTENSION_INTERNAL_NAME
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import java.io.File
import org.gradle.api.Project
import org.objectweb.asm.Type

/**
 * Shared helpers for the plugin's tests: an app folder written from text, and the plugin applied
 * to it through the start's [buildAppProject].
 */
object TestApps {
    /**
     * These are the app id and token that embraceConfig writes unless a test overrides them;
     * embraceConfig(apiToken = null) gives {"app_id": "abcde"}.
     */
    const val APP_ID = "abcde"
    const val API_TOKEN = "0123456789abcdef0123456789abcdef"

    /**
     * The text of an embrace-config.json; a null value leaves its key out.
     */
    fun embraceConfig(appId: String? = APP_ID, apiToken: String? = API_TOKEN): String =
        listOfNotNull(appId?.let { "\"app_id\": \"$it\"" }, apiToken?.let { "\"api_token\": \"$it\"" })
            .joinToString(", ", "{", "}")

    /**
     * Writes [files] (path in the app folder to text) into a new app folder under [root].
     */
    fun writeApp(root: File, vararg files: Pair<String, String>): File {
        val appDir = File(root, "app")
        // Each file's parent folders are created first, so nested paths such as
        // src/main/embrace-config.json can be written.
        files.forEach { (path, text) -> File(appDir, path).apply { parentFile.mkdirs() }.writeText(text) }
        // Also covers a call with no files, so the returned folder always exists.
        appDir.mkdirs()
        return appDir
    }

    /**
     * An app with a debug and a release variant and one src/main config, the plugin applied.
     */
    fun project(
        appDir: File,
        swazzlerFirst: Boolean = false,
        configure: (Project) -> Unit = {},
        declareVariants: (AppExtension) -> Unit = {
            it.declareVariant("debug")
            it.declareVariant("release")
        }
    ): Project = buildAppProject(appDir, swazzlerFirst = swazzlerFirst, configure = configure, declareVariants = declareVariants)

    /**
     * The SDK stand-in's hook [name] in [owner] as `entryHooks` names a call to it: a rewritten class that
     * calls another method would fail against the SDK.
     */
    fun hook(owner: Class<*>, name: String): String =
        owner.methods.single { it.name == name }.let { "${owner.name}.$name${Type.getMethodDescriptor(it)}" }

    /**
     * getByName throws when the extension is not registered, so a test fails here if the plugin
     * was not applied.
     */
    val Project.embraceInternal: EmbraceExtensionInternal
        get() = extensions.getByName(EMBRACE_EXTENSION_INTERNAL_NAME) as EmbraceExtensionInternal
}
