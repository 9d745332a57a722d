/*
 * The source is chosen when getArchitecturesDirectory is called, but the folder listing runs only
 * when the returned provider is queried. A missing folder or task yields a provider with no value
 * rather than an empty array.
 */
package io.embrace.android.gradle.swazzler.plugin.ndk

import com.android.build.gradle.tasks.ExternalNativeBuildTask
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.unity.UnitySymbolsDir
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.util.ProjectType
import java.io.File
import org.gradle.api.Project
import org.gradle.api.provider.Provider

/**
 * Finds the folders, one per architecture, that hold a variant's shared objects: the custom
 * symbols directory when set, else the Unity symbols for Unity projects, else the output of the
 * variant's external native build.
 */
class NativeArchitectureFilesManager(
    private val project: Project,
    private val swazzlerExtension: SwazzlerExtension,
    private val objFolderCompatibilityHelper: ObjFolderCompatibilityHelper
) {
    private val logger = Logger.newLogger(NativeArchitectureFilesManager::class.java)

    /**
     * Unset and empty both count as not set; the extension's convention is the empty string.
     */
    fun isCustomSymbolsDirectorySet(): Boolean = !swazzlerExtension.customSymbolsDirectory.orNull.isNullOrEmpty()

    fun getArchitecturesDirectory(
        variantName: String,
        projectType: ProjectType,
        unitySymbolsDir: UnitySymbolsDir?
    ): Provider<Array<File>?> = when {
        // The path is resolved against the project directory; listFiles gives null when the path
        // is not a directory, which leaves the provider without a value.
        isCustomSymbolsDirectorySet() -> project.provider<Array<File>?> {
            val dir = project.file(swazzlerExtension.customSymbolsDirectory.get())
            logger.debug("Using the custom symbols directory ${dir.path}")
            dir.listFiles()
        }
        projectType == ProjectType.UNITY -> project.provider<Array<File>?> { unitySymbolsDir?.unitySymbolsDir?.listFiles() }
        projectType == ProjectType.NATIVE -> {
            // The task is looked up eagerly by name, e.g. release gives
            // externalNativeBuildRelease; a missing task, or one of another type, yields an empty
            // provider.
            val task = project.tasks.findByName("externalNativeBuild${variantName.capitalize()}") as? ExternalNativeBuildTask
            task?.let { objFolderCompatibilityHelper.getArchitectureFiles(it) } ?: project.provider<Array<File>?> { null }
        }
        else -> project.provider<Array<File>?> { null }
    }
}
