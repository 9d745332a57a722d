package io.embrace.android.gradle.swazzler.plugin.deobfuscation

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.CompressedFileUploadTask
import io.embrace.android.gradle.swazzler.plugin.FileCompressionTask
import io.embrace.android.gradle.swazzler.plugin.registerTask
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.util.checkNotNull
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

  private val embraceExtensionInternal =
      project.extensions.findByType(EmbraceExtensionInternal::class.java).checkNotNull()

  private fun configureDeobfuscationTasks(
      nativeTask: TaskProvider<Task>,
      variant: ApplicationVariant,
  ) {
    logger.debug("About to configure Deobfuscation Artifact upload task")

    val compressionTask = project.registerTask(
        COMPRESS_TASK_NAME,
        FileCompressionTask::class.java,
        variant,
        embraceExtensionInternal.variants.getByName(variant.name).sentryVariantData
    ) {
      // Cleared explicitly so the compression task gets its input only from the native task's
      // output, not from a preset mapping path.
      mappingFilePath.set(null as String?)
    }
    logger.info("Successfully registered Gradle task: {name=${compressionTask.name}, variant=${variant.name}}.")

    val uploadTask = project.registerTask(
        UPLOAD_TASK_NAME,
        CompressedFileUploadTask::class.java,
        variant,
        embraceExtensionInternal.variants.getByName(variant.name).sentryVariantData
    ) {
      // Mapped lazily from the compression task, so the upload task resolves the path only after
      // compression has run.
      compressedFileUrl.set(compressionTask.map { it.newFilePath })
    }

    nativeTask.configure {
      finalizedBy(compressionTask).also {
        // Calling get() here realises the compression task eagerly when the native task is
        // configured.
        compressionTask.get().dependsOn()
      }
    }

    logger.info("Successfully registered Gradle task: {name=${uploadTask.name}, variant=${variant.name}}.")
  }

  override fun execute(variant: ApplicationVariant) {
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
