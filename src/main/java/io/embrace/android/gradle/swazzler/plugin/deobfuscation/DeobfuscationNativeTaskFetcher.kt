package io.embrace.android.gradle.swazzler.plugin.deobfuscation

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.isTaskRegistered
import io.embrace.android.gradle.swazzler.plugin.tryGetTaskProvider
import org.apache.commons.lang3.StringUtils
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

class DeobfuscationNativeTaskFetcher(
  val project: Project,
  val logger: Logger<DeobfuscationArtifactUploadTaskRegistration>
) {

  fun fetchNativeTask(variant: ApplicationVariant): TaskProvider<Task>? {
    val capitalizedVariantName = StringUtils.capitalize(variant.name)
    logger.debug("Will search for native obfuscation task for variant=$capitalizedVariantName")

    // List order sets precedence: DexGuard names are tried before ProGuard names, and ProGuard
    // names before R8 names. For variant release, the first candidate is dexguardApkRelease.
    val nativeTaskName = project.run {
      listOf(
          // Dexguard
          "dexguardApk$capitalizedVariantName",
          "dexguardAab$capitalizedVariantName",

          // Proguard
          "transformClassesAndResourcesWithProguardFor$capitalizedVariantName",
          "minify${capitalizedVariantName}WithProguard",

          // R8
          "transformClassesAndResourcesWithR8For$capitalizedVariantName",
          "minify${capitalizedVariantName}WithR8",
      )
          .firstOrNull { taskName ->
            tryGetTaskProvider<Task>(taskName).isTaskRegistered()
          }
    }

    return if (nativeTaskName != null) {
      project.logger.info("$nativeTaskName was found")
      // The provider is fetched again by the name found above.
      project.tryGetTaskProvider(nativeTaskName)
    } else {
      project.logger.info("No native obfuscation task was found")

      null
    }
  }

}
