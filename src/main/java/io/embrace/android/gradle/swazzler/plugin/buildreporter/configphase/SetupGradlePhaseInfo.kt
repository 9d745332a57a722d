/*
 * Registers one GradlePhaseInfoBuildService per build, or reuses the one already registered, and
 * subscribes it to task-completion events. Callers get a provider typed to the narrower
 * GradlePhaseInfo interface.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter.configphase

import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildEventsListenerRegistryProvider
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.provider.Provider
import org.gradle.api.services.BuildServiceParameters
import org.gradle.api.services.BuildServiceSpec

object SetupGradlePhaseInfo {
  private object ServiceSpecConfigurer : Action<BuildServiceSpec<BuildServiceParameters.None>> {
    override fun execute(spec: BuildServiceSpec<BuildServiceParameters.None>) {
      // no-op
    }
  }

  /**
   * registerIfAbsent is keyed by the class name, so repeated calls share one service instance. The
   * spec action configures nothing because the service takes no parameters.
   */
  private fun registerService(project: Project): Provider<GradlePhaseInfoBuildService> =
      project.gradle.sharedServices.registerIfAbsent(
          GradlePhaseInfoBuildService::class.java.name,
          GradlePhaseInfoBuildService::class.java,
          ServiceSpecConfigurer
      ).apply {
        // The provider, not an instance, is passed as a task-completion listener. This runs on
        // every call to build, including when registerIfAbsent returned an existing service.
        project.objects.newInstance(BuildEventsListenerRegistryProvider::class.java)
            .buildEventsListenerRegistry.onTaskCompletion(this)
      }

  fun build(project: Project): Provider<out GradlePhaseInfo> = registerService(project)
}
