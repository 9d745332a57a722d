/*
 * Builds a lazy Provider of the files inside a native build task's output folder, and picks the
 * source folder by AGP version. On AGP 7.2.0 and newer it calls getSoFolder on the task and maps
 * that DirectoryProperty to its directory listing through GradleCompatibilityHelper.map. On older
 * versions it reads task.objFolder inside a provider. In both cases the folder is listed only when
 * the provider is queried.
 */
package io.embrace.android.gradle.swazzler.plugin.ndk

import com.android.build.gradle.tasks.ExternalNativeBuildTask
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.util.AgpVersion
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.Transformer
import org.gradle.api.file.Directory
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory
import java.io.File

/**
 * Helps resolve compatibility for the obj folder between different
 * versions of AGP.
 */
public class ObjFolderCompatibilityHelper(
    private val logger: Logger<ObjFolderCompatibilityHelper>,
    private val providerFactory: ProviderFactory,
) {
    /**
     * Resolves the so folder for newer AGP and falls back to a provider of null when the task
     * class has no getSoFolder method.
     */
    @Suppress("UNCHECKED_CAST")
    private fun resolveSoFolderFiles(task: ExternalNativeBuildTask): Provider<Array<File>?> {
        logger.debug("Trying to get so folder for AGP >= 7.2.0")

        return try {
            // getSoFolder only exists on newer AGP versions, so it is looked up reflectively
            val soFolder: DirectoryProperty = task.javaClass
                .getMethod("getSoFolder")
                .invoke(task) as DirectoryProperty
            mapSoFolder(soFolder)
        } catch (e: NoSuchMethodException) {
            logger.error("Get obj folder failed.", e)
            // Callers get a provider whose value is null instead of the exception, so
            // configuration continues.
            providerFactory.provider<Array<File>?> { null }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun mapSoFolder(soFolder: DirectoryProperty): Provider<Array<File>?> {
        val objFolderToFiles: Transformer<Array<File>?, Directory> =
            Transformer { directory -> directory.asFile.listFiles() }
        // The unchecked cast of the mapped result is why this method suppresses UNCHECKED_CAST.
        return GradleCompatibilityHelper.map(
            /* provider = */
            soFolder,
            /* providerFactory = */
            providerFactory,
            /* action = */
            objFolderToFiles
        ) as Provider<Array<File>?>
    }

    public fun getArchitectureFiles(task: ExternalNativeBuildTask): Provider<Array<File>?> = when {
        AgpVersion.isAtLeast(AgpVersion.AGP_7_2_0) -> resolveSoFolderFiles(task)
        else -> providerFactory.provider {
            val objFolderFile: File = task.objFolder
            logger.debug("obj folder path: ${objFolderFile.path}")
            // Unlike the newer path, a missing or unreadable obj folder gives an empty array here,
            // never null.
            objFolderFile.listFiles() ?: arrayOf()
        }
    }
}
