/*
 * Registers three tasks per application variant for the swazzling rules: a project clean task, a
 * rules cleaner and a rules generator. It then links them through lazy configure actions. Running
 * the project clean also runs the rules cleaner. The rules cleaner is ordered after any task named
 * clean. The generator depends on the variant's swazzle transform task, if one exists. If
 * registration throws UnknownTaskException, the problem is logged and recorded through test
 * checkpoints, and the build goes on without these tasks.
 */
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
  /**
   * Fails when the object is built if the test checkpoints extension is missing, and resolves its
   * provider at once.
   */
  private val testCheckpoints: SwazzlerTestCheckPoints = requireNotNull(
      project.extensions.findByType(TestCheckpointsExtension::class.java)
  ).testCheckpoints.get()

  override fun execute(variant: ApplicationVariant) {
    try {
      logger.info("Registering swazzling rules tasks")
      // A new property that is never set; all three tasks receive this same empty property as
      // their Sentry variant data.
      val sentryVariantData = project.objects.property(SentryVariantData::class.java)
      // This task gets no configure action, unlike the two tasks that receive the smart swazzling
      // manager.
      val cleanEmbraceProject = registerTask(project,
          EmbraceProjectCleanTask.NAME,
          EmbraceProjectCleanTask::class.java,
          variant,
          sentryVariantData,
          null)
      val cleanEmbraceSwazzlingRules = registerTask(project,
          SwazzlingRulesCleanerTask.NAME,
          SwazzlingRulesCleanerTask::class.java,
          variant,
          sentryVariantData,
          Action { t ->
            t.smartSwazzlingManagerProperty.set(smartSwazzlingManager)
          })

      val embraceSwazzlingRulesGeneratorTask = registerTask(project,
          SwazzlingRulesGeneratorTask.NAME,
          SwazzlingRulesGeneratorTask::class.java,
          variant,
          sentryVariantData,
          Action { t ->
            t.smartSwazzlingManagerProperty.set(smartSwazzlingManager)
          })

      // Task configuration stays lazy through configure on the returned providers; the actions run
      // only if the task is realized.
      // The rules are kept across builds; cleaning the project drops them, and the generator,
      // when asked for, writes them after the transform has run.
      val transformTaskName = "transformClassesWithSwazzleFor${variant.name.capitalize()}"
      // A live filtered view, so a matching task added later is still included. If no task has
      // that name, dependsOn adds nothing and the generator runs without that ordering.
      val transformTask = project.tasks.matching { it.name == transformTaskName }
      cleanEmbraceProject.configure(Action { t ->
        t.dependsOn(cleanEmbraceSwazzlingRules)
      })

      // mustRunAfter only sets order when both tasks are in the graph; it does not make clean run.
      cleanEmbraceSwazzlingRules.configure(Action { t ->
        t.mustRunAfter(project.tasks.matching { it.name == "clean" })
      })

      embraceSwazzlingRulesGeneratorTask.configure(Action { t ->
        t.dependsOn(transformTask)
      })

      logger.info("Swazzling rules tasks successfully registered")
    } catch (uge: UnknownTaskException) {
      // The task name in this message is fixed text and does not include the variant suffix.
      logger.info(
          "Missing dependent Gradle task(s). Skipping registration of Gradle task: name=generateEmbraceSwazzlingRulesFor, variant=${variant.name}.")
      testCheckpoints.exception(uge)
    }
  }
}
