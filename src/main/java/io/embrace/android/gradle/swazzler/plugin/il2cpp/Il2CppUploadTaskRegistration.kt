/*
 * For each application variant, this registers work after project evaluation, and only when the
 * IL2CPP mapping upload flag is set. If the variant's native upload task exists, it registers two
 * compress-then-upload task pairs, one for the line-number map and one for the method map. Each
 * compression task takes the first file under the Unity symbols folder that matches a prefix and
 * writes a compressed copy into the assets folder. The matching upload task sends that copy with
 * the variant's token, app id and build id. The native task is finalized by both upload tasks.
 */
package io.embrace.android.gradle.swazzler.plugin.il2cpp

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.CompressedFileUploadTask
import io.embrace.android.gradle.swazzler.plugin.FileCompressionTask
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.isIl2CppMappingFilesUploadEnabled
import io.embrace.android.gradle.swazzler.plugin.registerTask
import java.io.File
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

class Il2CppUploadTaskRegistration(
    private val project: Project,
    private val embraceExtension: EmbraceExtensionInternal,
    private val logger: Logger<Il2CppUploadTaskRegistration> = Logger.newLogger(Il2CppUploadTaskRegistration::class.java),
    private val il2CppTaskFetcher: Il2CppTaskFetcher = Il2CppTaskFetcher(project, logger)
) : Action<ApplicationVariant> {
    override fun execute(variant: ApplicationVariant) {
        // This is deferred until after evaluation so that the upload flag and the native task,
        // which the build script may set or register later in configuration, are read only once
        // the project is configured.
        project.afterEvaluate {
            if (!project.isIl2CppMappingFilesUploadEnabled) {
                logger.debug("IL2CPP mapping files upload is not enabled")
                return@afterEvaluate
            }
            // When no native task is found, nothing is registered for this variant, so neither map
            // is compressed or uploaded.
            val ndkTask = il2CppTaskFetcher.fetchTask(variant)
            if (ndkTask != null) {
                configureIl2CppTasks(ndkTask, variant)
            }
        }
    }

    private fun configureIl2CppTasks(
        ndkTaskProvider: TaskProvider<Task>,
        variant: ApplicationVariant
    ) {
        logger.debug("About to configure IL2CPP Artifact upload task")
        // This path is resolved against the root project directory, not this module's directory.
        val searchRoot =
            File(project.rootDir, "unityLibrary/src/main/il2cppOutputProject/Source/il2cppOutput/Symbols")
        val lineNumberCompressionTaskProvider =
            registerCompressionTask(variant, Il2CppInfo.LineNumberMap, searchRoot)
        registerUploadTask(
            variant,
            Il2CppInfo.LineNumberMap,
            ndkTaskProvider,
            lineNumberCompressionTaskProvider
        )

        // The method map repeats the line-number steps with the same search root, which gives a
        // second, independent compression and upload pair.
        val methodCompressionTaskProvider =
            registerCompressionTask(variant, Il2CppInfo.MethodMap, searchRoot)
        registerUploadTask(variant, Il2CppInfo.MethodMap, ndkTaskProvider, methodCompressionTaskProvider)
    }

    private fun registerCompressionTask(
        variant: ApplicationVariant,
        il2CppInfo: Il2CppInfo,
        searchRoot: File
    ): TaskProvider<FileCompressionTask> {
        val taskName = il2CppInfo.compressionTaskName
        // getByName fails if no entry exists for this variant name.
        val sentryVariantData =
            embraceExtension.variants.getByName(variant.name)
                .sentryVariantData
        val taskProvider =
            project.registerTask(taskName, FileCompressionTask::class.java, variant, sentryVariantData) { compressTask ->
                compressTask.originalFile.set(fileTreeFinder(searchRoot, il2CppInfo.compressionFileNamePrefix))
                // The compressed copy is named with the same extractionFileName that the upload
                // task later sends as its filename, so the stored asset and the uploaded name stay
                // matched.
                compressTask.compressedFile.set(File(ANDROID_ASSETS_DIR, il2CppInfo.extractionFileName))
            }
        logger.info("Successfully registered Gradle task: {name=${taskProvider.name}, variant=${variant.name}}.")
        return taskProvider
    }

    private fun registerUploadTask(
        variant: ApplicationVariant,
        il2CppInfo: Il2CppInfo,
        ndkTaskProvider: TaskProvider<Task>,
        compressionTaskProvider: TaskProvider<FileCompressionTask>
    ) {
        val taskName = il2CppInfo.uploadTaskName
        val variantExtension =
            embraceExtension.variants.getByName(variant.name)
        val sentryVariantData = variantExtension.sentryVariantData
        val taskProvider =
            project.registerTask(taskName, CompressedFileUploadTask::class.java, variant, sentryVariantData) { uploadTask ->
                uploadTask.apiToken.set(sentryVariantData.map { it.apiToken })
                uploadTask.appId.set(sentryVariantData.map { it.appId })
                uploadTask.buildId.set(variantExtension.buildId)
                // This reads the path lazily from the compression task's compressedFile provider
                // instead of copying a fixed path, so the upload sends whatever that task was
                // configured to write.
                uploadTask.uploadFile.set(compressionTaskProvider.flatMap { it.compressedFile })
                uploadTask.filename.set(il2CppInfo.extractionFileName)
                uploadTask.endpoint.set(il2CppInfo.platform)
            }

        // finalizedBy makes each upload task run after the native task whenever that task
        // executes, even if it fails. If the native task is not in the task graph, the upload does
        // not run.
        ndkTaskProvider.configure { extractSharedObjectTask ->
            extractSharedObjectTask.finalizedBy(taskProvider)
        }

        logger.info("Successfully registered Gradle task: {name=${taskProvider.name}, variant=${variant.name}}.")
    }

    /**
     * fileTreeFinder uses walkTopDown, which visits a directory before its contents, so a match
     * higher in a branch wins. Among sibling entries, the order follows the file system listing.
     */
    companion object {
        /**
         * The project folder whose files the app bundles as assets.
         */
        const val ANDROID_ASSETS_DIR = "src/main/assets"

        /**
         * The first file under [searchRoot] whose name starts with [prefix], or null.
         */
        fun fileTreeFinder(searchRoot: File, prefix: String): File? =
            searchRoot.walkTopDown().firstOrNull { it.isFile && it.name.startsWith(prefix) }
    }
}
