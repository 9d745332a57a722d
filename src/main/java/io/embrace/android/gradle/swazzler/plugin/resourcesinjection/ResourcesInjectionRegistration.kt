/*
 * Registers the resource injection task for each application variant and wires its output into the
 * variant's resources. Task inputs come from the per-variant and project-wide Embrace extension.
 * The task's output directory is mapped through a provider, so the variant's generated-resource
 * folders depend on the task.
 */
package io.embrace.android.gradle.swazzler.plugin.resourcesinjection

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.registerTask
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Transformer
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider

internal class ResourcesInjectionRegistration(private val project: Project) : Action<ApplicationVariant> {
  private val logger: Logger<ResourcesInjectionRegistration> = Logger.newLogger(ResourcesInjectionRegistration::class.java)
  /**
   * Fails when the object is built if the Embrace extension was not added to the project first.
   */
  private val embraceExtension: EmbraceExtensionInternal = requireNotNull(project.extensions.findByType(
      EmbraceExtensionInternal::class.java))

  override fun execute(variant: ApplicationVariant) {
    // getByName throws if the extension has no entry under this variant's name.
    val variantExtension = embraceExtension.variants.getByName(variant.name)
    val resourcesProvider = registerTask(project,
        ResourceInjectionTask.NAME,
        ResourceInjectionTask::class.java,
        variant,
        variantExtension.sentryVariantData,
        Action { t ->
          t.buildId.set(variantExtension.buildId)
          t.appId.set(variantExtension.appId)
          // Unlike the other inputs, this flag comes from the project-wide extension, so every
          // variant gets the same value.
          t.ndkEnabled.set(embraceExtension.ndkEnabled)
          t.sdkConfig.set(variantExtension.sdkConfig)
          t.buildTypeName.set(variantExtension.buildTypeName)
          t.flavorName.set(variantExtension.flavorName)
          // The folder path includes the task's name, so tasks with different names write to
          // separate folders under build/generated/res/embrace.
          t.generatedEmbraceResourcesDirectory.set(project.layout.buildDirectory.dir("generated/res/embrace/${t.name}"))
        }
    )

    // Mapping from the task provider keeps the link to the producing task, so anything that
    // consumes these resource folders causes the injection task to run first.
    val registeredRes = project.files(resourcesProvider.flatMap(ResourceDirectoryTransformer.instance))
    variant.registerGeneratedResFolders(registeredRes)

    logger.info("Successfully registered Gradle task: {name=${resourcesProvider.name}, variant=${variant.name}}.")
  }

  /**
   * Stateless mapping from the task to its output directory, so a single shared instance is
   * enough.
   */
  private class ResourceDirectoryTransformer : Transformer<Provider<out Directory>, ResourceInjectionTask> {
    override fun transform(task: ResourceInjectionTask): Provider<out Directory> =
        task.generatedEmbraceResourcesDirectory

    public companion object {
      public val instance: ResourceDirectoryTransformer = ResourceDirectoryTransformer()
    }
  }
}
