/*
 * Registers one ndkUploadTask per Android application variant and wires its inputs, its generated
 * resource folder and its task ordering. Gradle calls execute for each variant. execute stores
 * that variant's extension in a shared field and also keeps a local copy, which the deferred
 * lambdas use. Task inputs are set as providers or Callables, so they are read only when the task
 * needs them. The dependency list is built inside a dependsOn Callable from ndkEnabled and the
 * project type, so it reflects settings made after registration. Errors raised during registration
 * go to the logger, test checkpoints, the Sentry logger and the build reporter, and are then
 * rethrown.
 */
package io.embrace.android.gradle.swazzler.plugin.ndk

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.getBaseUrl
import io.embrace.android.gradle.swazzler.plugin.isTaskRegistered
import io.embrace.android.gradle.swazzler.plugin.registerTask
import io.embrace.android.gradle.swazzler.plugin.tryGetTaskProvider
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporterExtension
import io.embrace.android.gradle.swazzler.plugin.buildreporter.ProvidedBuildReporter
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import io.embrace.android.gradle.swazzler.service.sentry.SentryLoggerExtension
import io.embrace.android.gradle.swazzler.testcheckpoints.SwazzlerTestCheckPoints
import io.embrace.android.gradle.swazzler.util.GradleUtils
import io.embrace.android.gradle.swazzler.util.ProjectType
import java.util.concurrent.Callable
import java.util.function.BiFunction
import java.util.function.Supplier
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.Transformer
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

/**
 * Runs once per application variant; each run reassigns variantExtension, and the dependency
 * lambda keeps its own variant's extension, which it hands to addNativeBuildDependency.
 */
class NdkUploadTaskRegistration(
    val project: Project,
    private val testCheckpoints: SwazzlerTestCheckPoints,
    val nativeArchitectureFilesManager: NativeArchitectureFilesManager
) : Action<ApplicationVariant> {

    val logger: Logger<NdkUploadTaskRegistration> = Logger.newLogger(NdkUploadTaskRegistration::class.java)
    /**
     * Looked up when the object is constructed, so SentryLoggerExtension must already be
     * registered on the project; getByType throws if it is missing.
     */
    private val sentryLogger: SentryLogger =
        project.extensions.getByType(SentryLoggerExtension::class.java).sentryLogger.get()
    /**
     * Resolved eagerly like the Sentry logger, so BuildReporterExtension must exist before
     * construction.
     */
    private val buildReporter: ProvidedBuildReporter =
        project.extensions.getByType(BuildReporterExtension::class.java).buildReporter.get()
    val embraceExtension: EmbraceExtensionInternal =
        project.extensions.getByType(EmbraceExtensionInternal::class.java)
    /**
     * Reading this before the first execute throws UninitializedPropertyAccessException; both the
     * default argument of addNativeBuildDependency and getMappingFileFolder read it. Each execute
     * call overwrites it, so afterwards it holds the last variant seen.
     */
    private lateinit var variantExtension: EmbraceExtensionInternal.VariantExtension

    // e.g. :app:externalNativeBuildFlavorDebug, where 'Flavor' is the product flavor and 'Debug' the build type
    fun addNativeBuildDependency(
        ndkUploadTaskDependencies: MutableList<TaskProvider<Task>>,
        variantExtension: EmbraceExtensionInternal.VariantExtension = this.variantExtension
    ) {
        logger.debug("Configuring ndk for native")
        // capitalize upper-cases only the first character, so the rest of the variant name keeps
        // its case, e.g. "paidRelease" becomes externalNativeBuildPaidRelease.
        val externalNativeBuildTaskExact =
            "externalNativeBuild${variantExtension.name.capitalize()}"

        // May yield null when no task has this name; the null check below only logs, and the
        // decision is made by isTaskRegistered.
        val externalNativeBuildTask = tryGetTaskProvider(
            project,
            externalNativeBuildTaskExact
        )

        if (externalNativeBuildTask != null) {
            logger.debug("task=$externalNativeBuildTaskExact successfully found")
        } else {
            logger.debug("task=$externalNativeBuildTaskExact not found")
        }

        // ensure external build task exists
        if (isTaskRegistered(externalNativeBuildTask)) {
            logger.debug("Task=$externalNativeBuildTaskExact is registered")
            logger.debug("NdkUploadTask must run after externalNativeBuildTask")
            // The provider is added to the caller's list rather than wired with dependsOn here,
            // because execute returns that list from its dependsOn Callable.
            ndkUploadTaskDependencies.add(externalNativeBuildTask!!)
            logger.debug("Successfully set NdkUploadTask to run after $externalNativeBuildTaskExact")
        } else {
            // No ordering is added in this case, so the upload is not made to wait for a native
            // build of this variant.
            logger.debug("task=$externalNativeBuildTaskExact is not registered")
        }
    }

    // "flavor/buildType", or only the build type when there is no flavor
    private fun getMappingFileFolder(): Provider<String> =
        GradleUtils.zip(
            Supplier { project.objects.listProperty(Any::class.java) },
            variantExtension.flavorName.orElse(project.provider { "" }),
            variantExtension.buildTypeName,
            BiFunction { flavorName: String?, buildTypeName: String ->
                if (!flavorName.isNullOrEmpty()) {
                    "$flavorName/$buildTypeName"
                } else {
                    // orElse turns a missing flavor into "", so both absent and empty flavors
                    // reach this branch, e.g. build type "release" gives "release", while flavor
                    // "paid" gives "paid/release".
                    buildTypeName
                }
            }
        )

    /**
     * Runs once per application variant. getByName throws if the Embrace extension has no entry
     * named after the variant.
     */
    override fun execute(variant: ApplicationVariant) {
        // The field is assigned first, so any code that reads it until the next variant arrives
        // sees this variant.
        variantExtension = embraceExtension.variants.getByName(variant.name)
        // Captured for this variant: the lambdas below run later, after other variants reassign the field.
        val variantExtension = this.variantExtension
        logger.debug("Starting to execute NdkUploadTaskRegistration for variant=${variantExtension.name}")
        logger.debug("Ndk has been detected.")
        // Makes repeated execute calls for the same variant a no-op, which avoids registering a
        // second ndkUploadTask.
        if (isTaskRegistered(project, "ndkUploadTask", variantExtension.name)) {
            // the upload task is already registered for this variant
            logger.debug(
                "NDK symbols upload task found for variant ${variantExtension.name} in the task graph. "
                    + "Skipping task registration."
            )
            return
        }
        // Only exceptions raised while this method runs are caught here; lambdas that Gradle runs
        // later fall outside this try.
        try {
            // The configuration action reads the captured local variantExtension, not the field,
            // so each task gets its own variant's app id, token, build id and name.
            val ndkUploadTaskProvider = registerTask(
                project,
                "ndkUploadTask",
                NdkUploadTask::class.java,
                variant,
                embraceExtension.variants.getByName(variant.name)
                    .sentryVariantData,
                Action<NdkUploadTask> { task ->
                    task.appId.set(variantExtension.appId)
                    task.apiToken.set(variantExtension.apiToken)
                    task.buildId.set(variantExtension.buildId)
                    task.variant.set(variantExtension.name)
                    task.ndkEnabled.set(embraceExtension.ndkEnabled)
                    // map defers getBaseUrl until the URL property is queried, so a host set later
                    // in the build script is still used.
                    task.urlSymbolUpload.set(embraceExtension.symbolStoreHostUrl.map { getBaseUrl(it) })
                    // The Callable defers the lookup until the file collection is read, when
                    // projectType and unitySymbolsDir hold their final values. orNull gives null
                    // when no directory is available, and Gradle treats a null Callable result as
                    // an empty collection.
                    task.architecturesDirectory.from(Callable {
                        nativeArchitectureFilesManager.getArchitecturesDirectory(
                            variantExtension.name,
                            embraceExtension.projectType.get(),
                            embraceExtension.unitySymbolsDir.orNull
                        ).orNull
                    })
                    // The directory is named after the task, e.g.
                    // build/generated/res/embrace/ndkUploadTaskRelease for a task of that name, so
                    // each variant's task writes to its own folder.
                    task.generatedEmbraceResourcesDirectory.set(
                        project.layout.buildDirectory.dir("generated/res/embrace/${task.name}")
                    )
                }
            )
            // The generated resource folder is reached through flatMap on the task provider, so it
            // is read lazily from the task's own property rather than fixed at registration.
            logger.debug("Depends on successfully added")

            // expose the task's generated resources directory to the variant
            @Suppress("UnstableApiUsage")
            variant.registerGeneratedResFolders(
                project.objects.fileCollection().from(
                    ndkUploadTaskProvider.flatMap(GeneratedResDirectoryTransformer)
                )
            )

            with(project.tasks) {
                logger.debug("Will attempt to configure task=${ndkUploadTaskProvider.name}")
                // configure defers this block until the task is configured; the dependsOn Callable
                // inside is evaluated only when Gradle resolves the task's dependencies.
                ndkUploadTaskProvider.configure { task: NdkUploadTask ->
                    // the dependencies are resolved lazily from the project type
                    task.dependsOn(
                        Callable<Any> {
                            // A new list is built on each evaluation. When NDK is disabled, or no
                            // candidate task is registered, the empty list adds no dependency.
                            val ndkUploadTaskDependencies = mutableListOf<TaskProvider<Task>>()
                            // Property.get throws if ndkEnabled has no value, so a value or
                            // convention must be set before dependencies are resolved.
                            if (embraceExtension.ndkEnabled.get()) {
                                when (embraceExtension.projectType.get()) {
                                    ProjectType.UNITY -> {
                                        logger.debug("Configuring ndk for unity")
                                        // For a variant "release" the three candidates are
                                        // mergeReleaseJniLibFolders,
                                        // transformNativeLibsWithMergeJniLibsForRelease and
                                        // mergeReleaseNativeLibs.
                                        val mergeJniLibrariesTaskExact =
                                            "merge${variantExtension.name.capitalize()}JniLibFolders"

                                        val mergeJniLibrariesTask =
                                            tryGetTaskProvider(project, mergeJniLibrariesTaskExact)
                                        if (mergeJniLibrariesTask != null) {
                                            logger.debug("task=$mergeJniLibrariesTaskExact successfully found")
                                        } else {
                                            logger.debug("task=$mergeJniLibrariesTaskExact not found")
                                        }

                                        val transformNativeLibsWithMergeJniLibsExact =
                                            "transformNativeLibsWithMergeJniLibsFor${variantExtension.name.capitalize()}"
                                        val transformNativeLibsWithMergeJniLibsTask =
                                            tryGetTaskProvider(project, transformNativeLibsWithMergeJniLibsExact)
                                        if (transformNativeLibsWithMergeJniLibsTask != null) {
                                            logger.debug("task=$transformNativeLibsWithMergeJniLibsExact successfully found")
                                        } else {
                                            logger.debug("task=$transformNativeLibsWithMergeJniLibsExact not found")
                                        }

                                        val mergeNativeLibsExact =
                                            "merge${variantExtension.name.capitalize()}NativeLibs"
                                        val mergeNativeLibsTask =
                                            tryGetTaskProvider(project, mergeNativeLibsExact)
                                        if (mergeNativeLibsTask != null) {
                                            logger.debug("task=$mergeNativeLibsExact successfully found")
                                        } else {
                                            logger.debug("task=$mergeNativeLibsExact not found")
                                        }

                                        // mergeJniLibFolders must be registered for any Unity
                                        // dependency to be added. If the transform task also
                                        // exists, the upload waits for mergeJniLibFolders;
                                        // otherwise it waits for mergeNativeLibs if that exists.
                                        // If mergeJniLibFolders is missing, nothing is added even
                                        // when mergeNativeLibs exists.
                                        if (isTaskRegistered(mergeJniLibrariesTask)) {
                                            logger.debug("task=${mergeJniLibrariesTask?.name} is registered")
                                            if (isTaskRegistered(transformNativeLibsWithMergeJniLibsTask)) {
                                                // if merge*JniLibs* and "transformNativeLibsWithMerge*JniLibs*" exist, NdkUploadTask runs after
                                                // merge*JniLibs*
                                                logger.debug("task=${transformNativeLibsWithMergeJniLibsTask?.name} is registered")
                                                logger.debug("NdkUploadTask must run after mergeJniLibrariesTask")
                                                ndkUploadTaskDependencies.add(mergeJniLibrariesTask!!)
                                                logger.debug("Successfully set NdkUploadTask to run after mergeJniLibrariesTask")
                                            } else if (isTaskRegistered(mergeNativeLibsTask)) {
                                                // if merge*JniLibs* exists and "transformNativeLibsWithMerge*JniLibs*" doesn't exist,
                                                // NdkUploadTask runs after mergeNativeLibs task.
                                                logger.debug("task=${mergeNativeLibsTask?.name} is registered")
                                                logger.debug("NdkUploadTask must run after mergeNativeLibsTask")
                                                ndkUploadTaskDependencies.add(mergeNativeLibsTask!!)
                                                logger.debug("Successfully set NdkUploadTask to run after mergeNativeLibsTask")
                                            } else {
                                                logger.debug(
                                                    "Neither task=${transformNativeLibsWithMergeJniLibsTask?.name} and " +
                                                        "task=${mergeNativeLibsTask?.name} are registered."
                                                )
                                            }
                                        } else {
                                            logger.debug("task=${mergeJniLibrariesTask?.name} is not registered")
                                        }
                                    }
                                    ProjectType.NATIVE -> {
                                        // With a custom symbols directory set, no
                                        // externalNativeBuild dependency is added.
                                        if (!nativeArchitectureFilesManager.isCustomSymbolsDirectorySet()) {
                                            // The captured variantExtension is passed explicitly
                                            // because the default argument reads the field, which
                                            // may already hold a later variant by the time this
                                            // Callable runs.
                                            addNativeBuildDependency(ndkUploadTaskDependencies, variantExtension)
                                        }
                                    }
                                    else -> {
                                        // Any other project type only logs, and the list stays
                                        // empty.
                                        logger.debug("Failed to configure NDK upload task. Unknown NDK type.")
                                    }
                                }
                            }
                            // Gradle accepts a collection of task providers as a dependsOn value
                            // and orders the upload after each of them.
                            ndkUploadTaskDependencies
                        }
                    )
                }
            }
        } catch (e: Exception) {
            logger.error("Error while registering NdkUploadTask for variant=${variantExtension.name}.", e)
            testCheckpoints.exception(e)
            sentryLogger.sendException(e)
            buildReporter.onException(e)
            // Rethrown after reporting, so a registration failure still stops the build's
            // configuration.
            throw e
        }
    }

    /**
     * A single stateless transformer passed to flatMap; it returns the task's
     * generatedEmbraceResourcesDirectory property, so the registered resource folder follows
     * whatever the configuration action set for that task.
     */
    private object GeneratedResDirectoryTransformer :
        Transformer<Provider<out Directory?>, NdkUploadTask> {
        override fun transform(task: NdkUploadTask): Provider<out Directory?> =
            task.generatedEmbraceResourcesDirectory
    }
}
