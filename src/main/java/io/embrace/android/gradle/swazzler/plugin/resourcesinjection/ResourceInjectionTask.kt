/*
 * Defines the Gradle task that writes a build-info resource file into a generated resources
 * directory. The task's inputs are lazy properties that the registration sets when it configures
 * the task. onRun reads them through an anonymous BuildInfo adapter and passes them to
 * ResourceInjector. An IOException from the write is reported to Sentry and the build reporter,
 * then rethrown so the task fails.
 */
package io.embrace.android.gradle.swazzler.plugin.resourcesinjection

import io.embrace.android.gradle.swazzler.plugin.GradleTask
import io.embrace.android.gradle.swazzler.plugin.TaskException
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import java.io.File
import java.io.IOException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory

internal open class ResourceInjectionTask : GradleTask() {
  public companion object {
    public const val NAME: String = "injectEmbraceResources"
  }

  /**
   * The folder that ResourceInjector writes into; it is also the resource folder registered with
   * the variant.
   */
  @get:OutputDirectory
  public val generatedEmbraceResourcesDirectory: DirectoryProperty = objects.directoryProperty()

  @get:Input
  public val buildId: Property<String> = objects.property(String::class.java)

  @get:Input
  public val appId: Property<String> = objects.property(String::class.java)

  @get:Input
  public val ndkEnabled: Property<Boolean> = objects.property(Boolean::class.java)

  /**
   * Can be left unset; the adapter below then passes null instead of throwing.
   */
  @Optional
  @get:Input
  public val sdkConfig: Property<String> = objects.property(String::class.java)

  @get:Input
  public val buildTypeName: Property<String> = objects.property(String::class.java)

  @Optional
  @get:Input
  public val flavorName: Property<String> = objects.property(String::class.java)

  override fun onRun() {
    try {
      // Each getter reads its property only when ResourceInjector calls it. Required properties
      // use get(), which throws if they were never set; the optional ones use orNull.
      ResourceInjector().writeBuildInfoFile(generatedEmbraceResourcesDirectory.asFile.get(), object : ResourceInjector.BuildInfo {
        override fun getBuildId(): String = this@ResourceInjectionTask.buildId.get()

        override fun getAppId(): String = this@ResourceInjectionTask.appId.get()

        override fun getNdkEnabled(): Boolean = this@ResourceInjectionTask.ndkEnabled.get()

        override fun getSdkConfig(): String? = this@ResourceInjectionTask.sdkConfig.orNull

        override fun getBuildTypeName(): String = this@ResourceInjectionTask.buildTypeName.get()

        override fun getFlavorName(): String? = this@ResourceInjectionTask.flavorName.orNull
      })
    }
    catch (ex: IOException) {
      // Only IOException is caught; any other exception leaves onRun unreported. The failure goes
      // to Sentry first, then the build reporter, and is then wrapped so the build stops with a
      // readable message.
      sentryLogger.get().sendException(ex)
      buildReporter.get().onException(ex)
      throw TaskException("The build info file generation failed.", ex)
    }
  }
}
