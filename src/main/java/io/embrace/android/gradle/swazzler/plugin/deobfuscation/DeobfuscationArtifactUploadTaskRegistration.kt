package io.embrace.android.gradle.swazzler.plugin.deobfuscation

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.CompressedFileUploadTask
import io.embrace.android.gradle.swazzler.plugin.FileCompressionTask
import io.embrace.android.gradle.swazzler.plugin.registerTask
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.util.checkNotNull
import io.embrace.android.gradle.swazzler.util.compression.ZstdFileCompressor
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

class DeobfuscationArtifactUploadTaskRegistration(
  private val project: Project,
  private val logger: Logger<DeobfuscationArtifactUploadTaskRegistration> =
      Logger.newLogger(DeobfuscationArtifactUploadTaskRegistration::class.java),
  private val deobfuscationNativeTaskFetcher: DeobfuscationNativeTaskFetcher =
      DeobfuscationNativeTaskFetcher(project, logger)
) : Action<ApplicationVariant> {

  /**
   * Looked up once at construction, so the Embrace extension must already be registered on the
   * project by then.
   */
  private val embraceExtensionInternal =
      checkNotNull(project.extensions.findByType(EmbraceExtensionInternal::class.java))

  private fun configureDeobfuscationTasks(
      nativeTask: TaskProvider<Task>,
      variant: ApplicationVariant,
  ) {
    logger.debug("About to configure Deobfuscation Artifact upload task")

    val variantExtension = embraceExtensionInternal.variants.getByName(variant.name)
    val compressionTask = project.registerTask(
        COMPRESS_TASK_NAME,
        FileCompressionTask::class.java,
        variant,
        variantExtension.sentryVariantData
    ) {
      // The mapping file the native task writes; the compressed copy goes beside the build outputs.
      it.originalFile.fileProvider(variant.mappingFileProvider.map { files -> files.singleFile })
      // Derived from the original file. For example, mapping.txt for variant release becomes
      // build/outputs/embrace/mapping/release/mapping.txt with the compressor's extension
      // appended.
      it.compressedFile.set(it.originalFile.flatMap { file ->
        project.layout.buildDirectory.file("outputs/embrace/mapping/${variant.name}/${file.asFile.name}${ZstdFileCompressor.EXTENSION}")
      })
    }
    logger.info("Successfully registered Gradle task: {name=${compressionTask.name}, variant=${variant.name}}.")

    val uploadTask = project.registerTask(
        UPLOAD_TASK_NAME,
        CompressedFileUploadTask::class.java,
        variant,
        variantExtension.sentryVariantData
    ) {
      // flatMap keeps this input lazy and tied to the compression task's output, so the path is
      // resolved only when Gradle needs it.
      it.uploadFile.set(compressionTask.flatMap { task -> task.compressedFile })
      // The uploaded filename is the compressed file's own name, which is the original name plus
      // the compressor extension.
      it.filename.set(it.uploadFile.map { file -> file.asFile.name })
      it.appId.set(variantExtension.appId)
      it.apiToken.set(variantExtension.apiToken)
      it.buildId.set(variantExtension.buildId)
    }

    // When the native task is configured, it is finalized by the compression task. The compression
    // task is realized with get() so that it can in turn be finalized by the upload task.
    nativeTask.configure {
      it.finalizedBy(compressionTask).also {
        compressionTask.get().finalizedBy(uploadTask)
      }
    }

    logger.info("Successfully registered Gradle task: {name=${uploadTask.name}, variant=${variant.name}}.")
  }

  override fun execute(variant: ApplicationVariant) {
    // The lookup is deferred until after evaluation, so the candidate names are checked against
    // the tasks registered by then.
    project.afterEvaluate {
      val nativeTaskProvider = deobfuscationNativeTaskFetcher.fetchNativeTask(variant)

      if (nativeTaskProvider != null) {
        configureDeobfuscationTasks(nativeTaskProvider, variant)
      } else {
        project.logger.info(
            "Skipping adding deobfuscation support because no native obfuscation task was found."
        )
      }
    }
  }

  companion object {
    const val COMPRESS_TASK_NAME = "deobfuscationMappingCompressionTask"
    const val UPLOAD_TASK_NAME = "deobfuscationMappingUploadTask"
  }
}
