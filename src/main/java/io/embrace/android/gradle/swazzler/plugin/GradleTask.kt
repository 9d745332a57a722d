/*
 * Gives the plugin's tasks a shared two-phase lifecycle: init() during configuration, and run() as
 * the task action, which hands the real work to a subclass's onRun(). init() must come first
 * because it stores the variant data and the Sentry variant provider that run() reads. Both phases
 * report any exception to test checkpoints, Sentry and the build reporter and then propagate it.
 * init() wraps the exception in TaskException, while run() rethrows the original.
 */
package io.embrace.android.gradle.swazzler.plugin

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.di.DependencyInjectionAware
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProvider
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporterAwareTask
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.service.sentry.SentryAwareTask
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import io.embrace.android.gradle.swazzler.service.sentry.SentryVariantData
import io.embrace.android.gradle.swazzler.testcheckpoints.SwazzlerTestCheckPoints
import io.embrace.android.gradle.swazzler.testcheckpoints.TestCheckpointsAwareTask
import javax.inject.Inject
import org.gradle.api.Action
import org.gradle.api.DefaultTask
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

/**
 * Base class for the plugin's tasks.
 */
abstract class GradleTask : DefaultTask(), SentryAwareTask, BuildReporterAwareTask,
    DependencyInjectionAware, TestCheckpointsAwareTask {
    /**
     * This is lateinit with no default, so reading it in run() throws if init() never assigned it.
     */
    private lateinit var sentryVariantData: Provider<SentryVariantData>
    private val logger = Logger.newLogger(GradleTask::class.java)

    // Injected by Gradle.
    @get:Inject
    open val objects: ObjectFactory
        get() = throw UnsupportedOperationException()

    /**
     * Gradle's generated subclass supplies the injected objects getter, which lets these
     * initializers call it during construction; the getter body declared here would throw.
     */
    override val dependencyInjectionProvider: Property<DependencyInjectionProvider> =
        objects.property(DependencyInjectionProvider::class.java)

    override val sentryLogger: Property<SentryLogger> =
        objects.property(SentryLogger::class.java)

    override val buildReporter: Property<BuildReporter> =
        objects.property(BuildReporter::class.java)

    @get:Internal
    val variantInfo: Property<AndroidCompactedVariantData> =
        objects.property(AndroidCompactedVariantData::class.java)

    override val testCheckpoints: Property<SwazzlerTestCheckPoints> =
        objects.property(SwazzlerTestCheckPoints::class.java)

    /**
     * The cast to T is unchecked, so a type mismatch surfaces only when the action uses the task,
     * which is still inside the try and becomes a TaskException.
     */
    @Throws(TaskException::class)
    fun <T : GradleTask> init(
        variantData: AndroidCompactedVariantData,
        sentryVariantData: Provider<SentryVariantData>,
        configurationAction: Action<T>?
    ) {
        this.variantInfo.set(variantData)
        this.sentryVariantData = sentryVariantData
        logger.debug("Task=$name for variant=${variantData.name} is starting to get configured.")
        configurationAction?.run {
            try {
                execute(this@GradleTask as T)
            } catch (e: Exception) {
                // Reporting happens before wrapping, so all three channels receive the original
                // exception rather than the TaskException.
                testCheckpoints.get().exception(e)
                sentryLogger.get().sendException(e)
                buildReporter.get().onException(e)
                throw TaskException("An exception was thrown while initializing task: $name", e)
            }
        }
    }

    @TaskAction
    fun run() {
        try {
            val startTaskMessage = "Task=$name for variant=${variantInfo.get().name} is starting execution."
            sentryLogger.get().activateVariant(sentryVariantData.orNull)
            sentryLogger.get().addBreadcrumb(startTaskMessage)
            logger.debug(startTaskMessage)
            onRun()
            // This runs only if onRun() returns normally, so a failed run records an exception and
            // no executed checkpoint.
            testCheckpoints.get().executed(name)
            sentryLogger.get().addBreadcrumb("Task=$name for variant=${variantInfo.get().name} finished execution.")
        } catch (e: Exception) {
            sentryLogger.get().sendException(e)
            buildReporter.get().onException(e)
            testCheckpoints.get().exception(e)
            // The original exception is rethrown, so Gradle fails the task with the subclass's own
            // error.
            throw e
        }
    }

    abstract fun onRun()
}
