package io.embrace.android.gradle.swazzler.plugin.rules

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.registerTask
import io.embrace.android.gradle.swazzler.service.sentry.SentryVariantData
import io.embrace.android.gradle.swazzler.testcheckpoints.SwazzlerTestCheckPoints
import io.embrace.android.gradle.swazzler.testcheckpoints.TestCheckpointsExtension
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.UnknownTaskException

// TODO swazzling: to be replaced by ASM
@Deprecated("Old transform api is deprecated and replaced by ASM when possible.")
internal class SwazzlingRulesRegistration(
    private val project: Project,
    private val smartSwazzlingManager: SmartSwazzlingManager
) : Action<ApplicationVariant> {
  private val logger: Logger<SwazzlingRulesRegistration> = Logger.newLogger(SwazzlingRulesRegistration::class.java)
  private val testCheckpoints: SwazzlerTestCheckPoints = requireNotNull(
      project.extensions.findByType(TestCheckpointsExtension::class.java)
  ).testCheckpoints.get()

  /**
   * The three tasks share one empty SentryVariantData property, so none of them activates variant
   * tags unless it is set later.
   */
  override fun execute(variant: ApplicationVariant) {
    try {
      logger.info("Registering swazzling rules tasks")
      val sentryVariantData = project.objects.property(SentryVariantData::class.java)
      val cleanEmbraceProject = registerTask(project,
          "cleanEmbraceProjectFor",
          EmbraceProjectCleanTask::class.java,
          variant,
          sentryVariantData,
          null)
      val cleanEmbraceSwazzlingRules = registerTask(project,
          "cleanEmbraceSwazzlingRulesFor",
          SwazzlingRulesCleanerTask::class.java,
          variant,
          sentryVariantData,
          Action { t ->
          })

      val embraceSwazzlingRulesGeneratorTask = registerTask(project,
          "generateEmbraceSwazzlingRulesFor",
          SwazzlingRulesGeneratorTask::class.java,
          variant,
          sentryVariantData,
          Action { t ->
          })

      // Task configuration stays lazy through configure on the returned providers; the actions run
      // only if the task is realized.
      cleanEmbraceProject.configure(Action { t ->
      })

      cleanEmbraceSwazzlingRules.configure(Action { t ->
      })

      embraceSwazzlingRulesGeneratorTask.configure(Action { t ->
      })

      logger.info("Swazzling rules tasks successfully registered")
    } catch (uge: UnknownTaskException) {
      logger.info(
          "Missing dependent Gradle task(s). Skipping registration of Gradle task: name=generateEmbraceSwazzlingRulesFor, variant=${variant.name}.")
      testCheckpoints.exception(uge)
    }
  }
}
