/*
 * Registers the Embrace tasks for each Android application variant. SwazzlerPlugin creates one
 * instance and passes it to applicationVariants.all, so execute runs once per variant. The
 * constructor reads the shared services and extensions from the project and builds five
 * registration helpers once; all variants then reuse them. execute calls these helpers in a fixed
 * order. Any exception is logged and reported to Sentry, the build reporter and the test
 * checkpoints, and then rethrown so that configuration fails.
 */
package io.embrace.android.gradle.swazzler.plugin

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporterExtension
import io.embrace.android.gradle.swazzler.plugin.deobfuscation.DeobfuscationArtifactUploadTaskRegistration
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.il2cpp.Il2CppUploadTaskRegistration
import io.embrace.android.gradle.swazzler.plugin.ndk.NativeArchitectureFilesManager
import io.embrace.android.gradle.swazzler.plugin.ndk.NdkUploadTaskRegistration
import io.embrace.android.gradle.swazzler.plugin.ndk.ObjFolderCompatibilityHelper
import io.embrace.android.gradle.swazzler.plugin.reactnative.EmbraceRnSourcemapGeneratorTaskRegistration
import io.embrace.android.gradle.swazzler.plugin.resourcesinjection.ResourcesInjectionRegistration
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import io.embrace.android.gradle.swazzler.service.sentry.SentryLoggerExtension
import io.embrace.android.gradle.swazzler.testcheckpoints.SwazzlerTestCheckPoints
import io.embrace.android.gradle.swazzler.testcheckpoints.TestCheckpointsExtension
import org.gradle.api.Action
import org.gradle.api.Project

/**
 * The action we execute for each variant.
 *
 * It calls each task registration in turn.
 */
class TaskRegistrationAction(project: Project) : Action<ApplicationVariant> {

    private val logger: Logger<TaskRegistrationAction> = Logger.newLogger(TaskRegistrationAction::class.java)
    /**
     * Resolved once in init from project extensions rather than passed in, so the extensions must
     * already be registered when this class is constructed.
     */
    private val sentryLogger: SentryLogger
    private val buildReporter: BuildReporter
    private val testCheckpoints: SwazzlerTestCheckPoints

    private val resourcesInjectionRegistration: ResourcesInjectionRegistration
    private val deobfuscationArtifactUploadTaskRegistration: DeobfuscationArtifactUploadTaskRegistration
    private val il2CppUploadTaskRegistration: Il2CppUploadTaskRegistration
    private val embraceRnSourcemapGeneratorTaskRegistration: EmbraceRnSourcemapGeneratorTaskRegistration
    private val ndkUploadTaskRegistration: NdkUploadTaskRegistration

    /**
     * Each checkNotNull throws IllegalStateException if an extension has not been created yet, and
     * each get() throws if its provider has no value. This is why SwazzlerPlugin builds this
     * action only after setting up the build reporter and the other services.
     */
    init {
        val embraceExtension =
            checkNotNull(project.extensions.findByType(EmbraceExtensionInternal::class.java))
        val swazzlerExtension =
            checkNotNull(project.extensions.findByType(SwazzlerExtension::class.java))

        sentryLogger =
            checkNotNull(project.extensions.findByType(SentryLoggerExtension::class.java)).sentryLogger.get()
        buildReporter =
            checkNotNull(project.extensions.findByType(BuildReporterExtension::class.java)).buildReporter.get()
        testCheckpoints =
            checkNotNull(project.extensions.findByType(TestCheckpointsExtension::class.java)).testCheckpoints.get()

        // Helpers are built once here and reused for every variant, so they must not keep
        // per-variant state between execute calls.
        resourcesInjectionRegistration = ResourcesInjectionRegistration(project = project)
        deobfuscationArtifactUploadTaskRegistration = DeobfuscationArtifactUploadTaskRegistration(project = project)
        il2CppUploadTaskRegistration = Il2CppUploadTaskRegistration(project = project, embraceExtension = embraceExtension)
        embraceRnSourcemapGeneratorTaskRegistration =
            EmbraceRnSourcemapGeneratorTaskRegistration(
                project = project,
                swazzlerExtension = swazzlerExtension,
                embraceExtension = embraceExtension
            )
        // The NDK registration is the only helper given the test checkpoints. It receives a nested
        // file manager whose ObjFolderCompatibilityHelper gets its own logger and the project's
        // providers.
        ndkUploadTaskRegistration =
            NdkUploadTaskRegistration(
                project = project,
                testCheckpoints = testCheckpoints,
                nativeArchitectureFilesManager = NativeArchitectureFilesManager(
                    project = project,
                    swazzlerExtension = swazzlerExtension,
                    objFolderCompatibilityHelper = ObjFolderCompatibilityHelper(
                        Logger.newLogger(ObjFolderCompatibilityHelper::class.java),
                        project.providers
                    )
                )
            )
    }

    override fun execute(variant: ApplicationVariant) {
        try {
            logger.debug("Swazzler tasks registration started for variant ${variant.name}.")
            logger.debug("About to register for resources injection")
            resourcesInjectionRegistration.execute(variant)
            logger.debug("About to register for deobfuscation")
            deobfuscationArtifactUploadTaskRegistration.execute(variant)
            logger.debug("About to register for ReactNative source map")
            embraceRnSourcemapGeneratorTaskRegistration.execute(variant)
            logger.debug("About to register for ndk mapping files upload")
            ndkUploadTaskRegistration.execute(variant)
            logger.debug("About to register for IL2CPP upload")
            il2CppUploadTaskRegistration.execute(variant)

            logger.info("Swazzler tasks registration finished for variant ${variant.name}.")
        } catch (exception: Exception) {
            // The original exception is reported and rethrown unchanged. If this runs while
            // SwazzlerPlugin's withPlugin block is still executing, that block's catch wraps the
            // exception and reports it again.
            logger.error("Error while registering embrace tasks for variant=${variant.name}.", exception)
            sentryLogger.sendException(exception)
            buildReporter.onException(exception)
            testCheckpoints.exception(exception)
            throw exception
        }
    }
}
