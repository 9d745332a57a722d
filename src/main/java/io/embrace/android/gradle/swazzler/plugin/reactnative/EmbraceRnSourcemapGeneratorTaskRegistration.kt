/*
 * For each Android application variant, this code finds the Copy task named copy<Variant>BundledJs
 * and makes it depend on an Embrace React Native sourcemap generator task. That generator task is
 * registered only when Gradle resolves the dependency. execute first skips variants that already
 * have the generator task. It then attaches a configureEach callback that matches the copy task by
 * type and name. The dependency Callable checks the disable flag and the variant's package task
 * before it registers the generator. The generator is wired with this variant's bundle, source
 * map, output JSON path and the variant's appId, apiToken and buildId.
 */
package io.embrace.android.gradle.swazzler.plugin.reactnative

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.isTaskRegistered
import io.embrace.android.gradle.swazzler.plugin.registerTask
import io.embrace.android.gradle.swazzler.plugin.tryGetTaskProvider
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import java.util.concurrent.Callable
import org.apache.commons.lang3.StringUtils
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.Transformer
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Copy
import org.gradle.api.tasks.TaskProvider

/**
 * Registers the task that generates an Embrace React Native sourcemap for each application variant, and hooks it
 * into the task graph.
 */
internal class EmbraceRnSourcemapGeneratorTaskRegistration(
    private val project: Project,
    private val swazzlerExtension: SwazzlerExtension,
    private val embraceExtension: EmbraceExtensionInternal,
) : Action<ApplicationVariant> {
    private val logger = Logger.newLogger(EmbraceRnSourcemapGeneratorTaskRegistration::class.java)

    /**
     * Adds a dependency from [task] to an [ApplicationVariant]'s [EmbraceRnSourcemapGeneratorTask].
     */
    @Suppress("ComplexMethod")
    private fun configureCopyBundledJsTask(task: Task, variant: ApplicationVariant) {
        logger.debug("This task is the one we were looking for. Will attempt to add depends on.")

        // We set as a dependency an object that, when resolved, will return the EmbraceRNSourcemapGeneratorTask. The object is
        // lazily evaluated, as the task registration depends on the existence of the variant's package task.
        task.dependsOn(Callable<Any?> {
            // The flag is read each time Gradle resolves this Callable, not when the dependency is
            // declared. Returning an empty list adds no dependency, so the copy task runs without
            // the generator.
            if (swazzlerExtension.disableRNBundleRetriever.get()) {
                logger.info("React Native bundle retriever task is disabled by Embrace config for variant ${variant.name}.")
                return@Callable listOf<Any>()
            }
            logger.info("React Native bundle retriever task is enabled for variant ${variant.name}.")
            logger.debug("Our Callable object has been called. We will try to build the task we want to depend on.")

            // For a variant named "freeDebug", capitalize gives "FreeDebug", so the lookup is for
            // packageFreeDebug.
            val taskName = "package" + StringUtils.capitalize(variant.name)
            logger.debug("Will try to get task provider for task=${taskName}")
            // Registration only happens when the package task can be found. If tryGetTaskProvider
            // returns null, the empty list below is returned and nothing is registered.
            val taskProvider = tryGetTaskProvider(project, taskName)
            if (taskProvider != null) {
                logger.debug("TaskProvider for task=${taskName} successfully found")
                val embraceSourcemapTaskProvider: TaskProvider<EmbraceRnSourcemapGeneratorTask> = registerSourcemapTask(variant)
                logger.info("Successfully registered Gradle task: embraceRNSourcemapGeneratorFor")
                logger.debug("Successfully added EmbraceRNSourcemapGeneratorTask as a dependency of task=${task.name}")
                // Returning the provider makes the copy task depend on the generator task it
                // resolves to.
                return@Callable embraceSourcemapTaskProvider
            }
            logger.debug("TaskProvider for task=${taskName} was not found")
            return@Callable listOf<Any>()
        })
    }

    private fun registerSourcemapTask(
        variant: ApplicationVariant
    ): TaskProvider<EmbraceRnSourcemapGeneratorTask> {
        // Credentials and sentry data come from the variant extension that has the same name as
        // the Android variant.
        val variantExtension = embraceExtension.variants.getByName(variant.name)
        return registerTask(
            project = project,
            taskName = EmbraceRnSourcemapGeneratorTask.NAME,
            taskClass = EmbraceRnSourcemapGeneratorTask::class.java,
            variant = variant,
            sentryVariantData = variantExtension.sentryVariantData,
            action = Action<EmbraceRnSourcemapGeneratorTask> {
                // The bundle and source map inputs come from the findRn lookups for this variant,
                // after passing through mapProviderIfFileExists. The JSON output path comes from
                // rnSourcemapJsonFile.
                it.bundleFileProperty.set(mapProviderIfFileExists(findRnBundleFile(project, variant.name)))
                it.sourceMapInputFileProperty.set(mapProviderIfFileExists(findRnSourcemapFile(project, variant.name)))
                it.sourceMapJsonFileProperty.set(rnSourcemapJsonFile(project, variant.name))
                // The appId, apiToken and buildId properties are set from this variant's extension
                // values, so each variant's task carries its own identifiers.
                it.appId.set(variantExtension.appId)
                it.apiToken.set(variantExtension.apiToken)
                it.buildId.set(variantExtension.buildId)
            }
        )
    }

    override fun execute(variant: ApplicationVariant) {
        logger.debug("About to register ReactNativeBundleRetrieverTask")

        // This check stops a second generator task from being registered when a task for this name
        // and variant already exists.
        if (isTaskRegistered(project, EmbraceRnSourcemapGeneratorTask.NAME, variant.name)) {
            logger.debug("Embrace React Native sourcemap generator task found for variant ${variant.name} in the task graph. Skipping task registration.")
            return
        }
        logger.debug("EmbraceRNSourcemapGeneratorTask not registered, will attempt to register it")

        // For variant "release", this builds the name copyReleaseBundledJs.
        val copyTaskName = "copy" + StringUtils.capitalize(variant.name) + "BundledJs"
        logger.debug("Attempting to configure EmbraceRNSourcemapGeneratorTask. Will iterate over all configured tasks in order to find task=$copyTaskName")

        // configureEach also applies to tasks added after this call. A copy task created later is
        // still hooked, as long as Gradle configures it.
        project.tasks.configureEach(
            Action<Task> {
                // Tasks that are not Copy tasks are skipped before the name is compared, so a
                // non-Copy task with a matching name is never wired.
                if (it !is Copy) {
                    return@Action
                }
                if (it.name == copyTaskName) {
                    logger.debug("Found the target task=$copyTaskName with type=${it.javaClass.name}")
                    configureCopyBundledJsTask(task = it, variant = variant)
                }
            }
        )
    }


    /**
     * Maps the given file provider through a transformer using the project's provider factory.
     */
    private fun mapProviderIfFileExists(regularFileProvider: Provider<RegularFile>): Provider<RegularFile> {
        // The transformer returns each RegularFile unchanged, so the mapped provider yields the
        // same file as the input provider.
        return GradleCompatibilityHelper.map(
            regularFileProvider,
            project.providers,
            Transformer<RegularFile, RegularFile> { it }
        )
    }
}

/**
 * The gzip JSON of bundle and source map that the generator task writes for [variantName].
 */
internal fun rnSourcemapJsonFile(project: Project, variantName: String): Provider<RegularFile> =
    project.layout.buildDirectory.file("outputs/embrace/react/$variantName/sourcemap.json")
