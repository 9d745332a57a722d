/*
 * Looks up, for one application variant, a task named ndkUploadTask followed by the capitalized
 * variant name, and returns its provider, or null when the lookup finds nothing; either outcome is
 * logged.
 */
package io.embrace.android.gradle.swazzler.plugin.il2cpp

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.tryGetTaskProvider
import org.apache.commons.lang3.StringUtils
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

class Il2CppTaskFetcher(val project: Project, val logger: Logger<Il2CppUploadTaskRegistration>) {
    fun fetchTask(variant: ApplicationVariant): TaskProvider<Task>? {
        val variantName = StringUtils.capitalize(variant.name)
        logger.debug("Will search for native obfuscation task for variant=$variantName")
        // For a variant named "release" this gives "ndkUploadTaskRelease".
        val taskName = "ndkUploadTask${variant.name.capitalize()}"
        val task = project.tryGetTaskProvider<Task>(taskName)
        return if (task == null) {
            project.logger.info("No IL2CPP native task was found")
            null
        } else {
            project.logger.info("$task was found")
            task
        }
    }
}
