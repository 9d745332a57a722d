/*
 * Sets up the plugin when it is applied to a Gradle project. Services that do not depend on
 * Android are created at once: the Sentry logger, the test checkpoints and the shared build id
 * provider. Everything else waits until the Android application plugin is present. At that point
 * it builds the Config and the build reporter, then reads each variant's embrace-config.json into
 * one shared list property, and a lazy per-variant provider picks the matching entry back out by
 * name. Those providers, the variant data and the Config are pushed into EmbraceExtensionInternal
 * through a fixed sequence of configure actions. Task registration and swazzling are then hooked
 * up, and dependencies are installed after evaluation. Any failure is sent through
 * handlePluginException, which reports it and rethrows it wrapped.
 */
package io.embrace.android.gradle.swazzler.plugin

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.variant.VariantConfigurationFileBuilder
import io.embrace.android.gradle.swazzler.di.SetupDependencyInjectionProvider
import io.embrace.android.gradle.swazzler.instrumentation.AsmCompatibilityHelper
import io.embrace.android.gradle.swazzler.instrumentation.registerAsmTasks
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.buildid.buildBuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporterExtension
import io.embrace.android.gradle.swazzler.plugin.buildreporter.SetupExecutionPhaseBuildReporter
import io.embrace.android.gradle.swazzler.plugin.buildreporter.configphase.SetupGradlePhaseInfo
import io.embrace.android.gradle.swazzler.plugin.dependency.installDependencies
import io.embrace.android.gradle.swazzler.plugin.dependency.installStrategies
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.extension.utils.BuildIdToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.ConfigToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.ProjectNotSmartConfigurationToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.ProjectSmartConfigurationToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.VariantConfigurationToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.VariantDataToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.VariantSmartConfigurationToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.oldtransform.registerOldTransformTasks
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import io.embrace.android.gradle.swazzler.service.sentry.SetupExecutionPhaseSentryLogger
import io.embrace.android.gradle.swazzler.testcheckpoints.SetupTestCheckpoints
import io.embrace.android.gradle.swazzler.testcheckpoints.SwazzlerTestCheckPoints
import io.embrace.android.gradle.swazzler.util.DeprecationsVerificator
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.provider.Provider

/**
 * Gradle creates one instance per project it is applied to, so the lateinit fields below belong to
 * that project alone.
 */
class SwazzlerPlugin : Plugin<Project> {
    private val logger: Logger<SwazzlerPlugin> = Logger.newLogger(SwazzlerPlugin::class.java)

    override fun apply(project: Project) {
        DeprecationsVerificator.verifySwazzlerJsonConfiguration(project.layout.projectDirectory)
        val gradlePhaseInfo = SetupGradlePhaseInfo.build(project)
        logger.info("Gradle configuration phase running")
        // get() resolves the phase-info provider right away, so the configuration phase is
        // recorded as soon as the plugin is applied.
        gradlePhaseInfo.get().onConfigurationPhaseRan()

        val systemWrapper = SystemWrapper()

        // "swazzler" is the DSL block name users write in their build script; the project is
        // passed as the extension's constructor argument.
        val swazzlerExtension = project.extensions.create("swazzler", SwazzlerExtension::class.java, project)
        logger.debug("Swazzler extension successfully created")
        // Created empty here; the configure actions run later inside the withPlugin block fill it,
        // project-wide first and then once per variant.
        project.extensions.create(EMBRACE_EXTENSION_INTERNAL_NAME, EmbraceExtensionInternal::class.java, project.objects)

        // Filled per variant from its embrace-config.json below. The empty convention keeps reads
        // from failing before anything is added, but a variant lookup on an empty list still fails
        // when it is resolved.
        val variantConfigurationsListProperty =
            project.objects.listProperty(VariantConfiguration::class.java).convention(emptyList())
        // One provider for the whole project, handed to the Sentry logger, the build reporter and
        // every variant, so all tasks report the same build id.
        val buildIdProvider = createBuildIdProvider(project)
        // Assigned before the withPlugin block because handlePluginException reads this lateinit
        // field, and that method can only be reached from inside that block or afterEvaluate.
        sentryLogger =
            SetupExecutionPhaseSentryLogger().invoke(
                project,
                systemWrapper,
                variantConfigurationsListProperty,
                buildIdProvider,
            )
        testCheckpoints =
            SetupTestCheckpoints().invoke(
                project,
                project.rootProject.layout.projectDirectory,
                project.isTestCheckpointsEnabled
            )
        // Recorded before checking for the Android plugin, so a start checkpoint exists even when
        // the application plugin is never applied.
        testCheckpoints.started()
        Logger.setEmbraceLogLevel(project.logLevel)

        logger.info("Embrace plugin entry point for project=${project.name}. Will not configure until android application plugin has been applied.")

        // Gradle runs this block at once if the plugin is already applied, or later when it gets
        // applied, so the order of plugins in the build script does not matter.
        project.pluginManager.withPlugin("com.android.application") {
            try {
                logger.info("Android application plugin has been registered for Embrace configuration.")
                // The cast yields null when the "android" extension is missing or is not an
                // AppExtension; the resulting throw is caught below and wrapped like any other
                // failure.
                val androidExtension = project.extensions.findByName(PROPERTY_KEY_ANDROID) as? AppExtension
                    ?: throw IllegalStateException("Android plugin can only be configured after android application plugin has been applied")
                logger.debug("AppExtension was found on project.")
                val initializedConfig = buildConfig(project)
                val dependencyInjectionProvider = SetupDependencyInjectionProvider()(project, initializedConfig)
                // This must run before TaskRegistrationAction is constructed, because that
                // constructor requires BuildReporterExtension to exist and hold a value.
                SetupExecutionPhaseBuildReporter()(
                    project,
                    systemWrapper,
                    dependencyInjectionProvider,
                    variantConfigurationsListProperty,
                    buildIdProvider,
                    gradlePhaseInfo
                )
                // Stays null if the extension is absent or its provider has no value;
                // handlePluginException skips the reporter in that case.
                buildReporter =
                    project.extensions.findByType(BuildReporterExtension::class.java)?.buildReporter?.orNull
                configureEmbraceExtensionInternalForProject(project, swazzlerExtension)
                val variantConfigurationBuilder = VariantConfigurationFileBuilder(project)
                // all runs for variants that already exist and for any added later, so every
                // variant gets its configuration entry before its tasks are registered by the
                // second all below.
                androidExtension.applicationVariants.all { variant ->
                    // Reads and validates the variant's embrace-config.json now, so a bad file
                    // stops configuration.
                    variantConfigurationsListProperty.add(variantConfigurationBuilder.buildVariantConfiguration(variant))
                    // Lazy: the lookup only happens when the provider is resolved. If no entry has
                    // this variant's name, first throws NoSuchElementException at that time; with
                    // duplicate names, the earliest entry added wins.
                    val variantConfigurationProvider =
                        variantConfigurationsListProperty.map { configurations ->
                            configurations.first { it.variantName == variant.name }
                        }
                    configureEmbraceExtensionInternalForVariant(
                        variant,
                        variantConfigurationProvider,
                        buildIdProvider,
                        initializedConfig,
                        androidExtension,
                        project,
                        swazzlerExtension
                    )
                }
                // Registered after the configuration loop, so for each variant the internal
                // extension is filled before that variant's tasks are registered. A single action
                // instance is shared by all variants.
                androidExtension.applicationVariants.all(TaskRegistrationAction(project))
                registerSwazzling(androidExtension, swazzlerExtension, project, initializedConfig)
                // Deferred so that dependencies are installed only after the user's build script
                // has been fully evaluated.
                project.afterEvaluate { evaluatedProject -> onProjectEvaluated(evaluatedProject) }
            } catch (exception: Exception) {
                handlePluginException(exception)
            }
        }
    }

    /**
     * Overrides the default host only when baseUrl has real content; for example, null, "" or "
     * " all produce the default Config().
     */
    private fun buildConfig(target: Project): Config {
        logger.debug("Initializing config")

        val newHost = target.baseUrl
        val initializedConfig =
            if (!newHost.isNullOrBlank()) {
                logger.debug("Replacing host with:$newHost")
                Config(host = newHost)
            } else {
                Config()
            }
        return initializedConfig
    }

    /**
     * configure applies each action at once and in order, so if both actions set the same value,
     * the non-smart configuration applied second wins.
     */
    private fun configureEmbraceExtensionInternalForProject(project: Project, swazzlerExtension: SwazzlerExtension) {
        val extensions = project.extensions
        extensions.configure(
            EmbraceExtensionInternal::class.java,
            ProjectSmartConfigurationToEmbraceExtensionInternal(project, swazzlerExtension)
        )
        extensions.configure(
            EmbraceExtensionInternal::class.java,
            ProjectNotSmartConfigurationToEmbraceExtensionInternal(swazzlerExtension)
        )
    }

    /**
     * Five actions run in order on the project-wide internal extension, each keyed by or carrying
     * this variant's data.
     */
    private fun configureEmbraceExtensionInternalForVariant(
        variant: ApplicationVariant,
        variantConfigurationProvider: Provider<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>,
        config: Config,
        androidExtension: AppExtension,
        project: Project,
        swazzlerExtension: SwazzlerExtension,
    ) {
        // Compacted once and shared by the variant-data action and the smart-configuration action.
        val data = AndroidCompactedVariantData.from(variant)
        val extensions = project.extensions
        extensions.configure(
            EmbraceExtensionInternal::class.java,
            VariantConfigurationToEmbraceExtensionInternal(
                variant.name,
                variantConfigurationProvider,
                project.objects,
                project.providers
            )
        )
        extensions.configure(
            EmbraceExtensionInternal::class.java,
            VariantDataToEmbraceExtensionInternal(variant.name, data, project.layout.buildDirectory, project.objects)
        )
        extensions.configure(
            EmbraceExtensionInternal::class.java,
            BuildIdToEmbraceExtensionInternal(variant.name, buildIdProvider, project.objects, project.providers)
        )
        // The same Config instance is applied for every variant.
        extensions.configure(EmbraceExtensionInternal::class.java, ConfigToEmbraceExtensionInternal(config))
        extensions.configure(
            EmbraceExtensionInternal::class.java,
            VariantSmartConfigurationToEmbraceExtensionInternal(
                variantConfigurationProvider,
                data,
                androidExtension,
                project,
                sentryLogger,
                swazzlerExtension
            )
        )
    }

    /**
     * Reports to the checkpoints, then Sentry with the wrapped exception, then the build reporter
     * with the original if one exists. It always ends by throwing the wrapped exception, so
     * configuration fails.
     */
    private fun handlePluginException(exception: Exception) {
        val newSwazzlerException = SwazzlerException("An exception was thrown while configuring SwazzlerPlugin.", exception)
        testCheckpoints.exception(exception)
        sentryLogger.sendException(newSwazzlerException)
        buildReporter?.onException(exception)
        throw newSwazzlerException
    }

    /**
     * Creates a build id [BuildIdProvider] used to identify the result of all the swazzler tasks in this project.
     */
    private fun createBuildIdProvider(project: Project): Provider<BuildIdProvider> {
        logger.debug("Creating build id provider that will be used for all tasks")

        val buildIdProvider = project.buildBuildIdProvider()
        logger.debug("Successfully created build id provider")
        return buildIdProvider
    }

    /**
     * Failures after evaluation are funnelled through the same reporting and rethrow path as
     * failures during apply.
     */
    private fun onProjectEvaluated(evaluatedProject: Project) {
        try {
            logger.info("Project=${evaluatedProject.name} has been evaluated, Embrace.io tasks will try to get registered.")
            installDependencies(evaluatedProject)
            logger.info("Successfully configured Embrace.io swazzler plugin.")
        } catch (exception: Exception) {
            handlePluginException(exception)
        }
    }

    private fun installDependencies(project: Project) {
        logger.info("Will use new dependencies installer")
        project.installDependencies(installStrategies)
    }

    private fun registerSwazzling(
        androidExtension: AppExtension,
        swazzlerExtension: SwazzlerExtension,
        project: Project,
        config: Config
    ) {
        // Only one swazzling mechanism is registered per project: the ASM tasks when
        // AsmCompatibilityHelper allows them, otherwise the Transform-based tasks.
        if (AsmCompatibilityHelper.shouldUseASM(project)) {
            logger.info("Using WebObject ASM API for Swazzling")
            registerAsmTasks(project, swazzlerExtension)
            logger.debug("Successfully registered WebOjbect ASM API")
        } else {
            logger.info("Using Transform API for Swazzling")
            registerOldTransformTasks(project, androidExtension, swazzlerExtension, config)
            logger.debug("Successfully registered Old Transform API")
        }
    }

    /**
     * Set in apply before the withPlugin block, so it is initialised before any path that reads
     * it.
     */
    private lateinit var sentryLogger: SentryLogger
    private var buildReporter: BuildReporter? = null
    private lateinit var testCheckpoints: SwazzlerTestCheckPoints
}

/**
 * Extension name looked up to find the Android AppExtension.
 */
const val PROPERTY_KEY_ANDROID = "android"

/**
 * Name of the project extension holding the plugin's internal values (EmbraceExtensionInternal).
 */
const val EMBRACE_EXTENSION_INTERNAL_NAME = "embrace-internal"
