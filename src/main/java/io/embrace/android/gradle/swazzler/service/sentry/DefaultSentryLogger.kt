/*
 * Sends plugin diagnostics to Sentry through the static Sentry API. The constructor sets up the
 * global client and the version tags. Later calls add tags, breadcrumbs, events and exceptions to
 * that single global state. Because the state is global, tags set by any instance or variant apply
 * to every event sent afterwards. close shuts the client down.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticData
import io.embrace.android.gradle.swazzler.util.AgpVersion
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.protocol.Message
import org.gradle.util.GradleVersion

internal class DefaultSentryLogger : SentryLogger {
    private val logger = Logger.newLogger(DefaultSentryLogger::class.java)

    @Synchronized
    private fun setTagIfNotBlank(key: String, value: Any?) {
        if (key.isNotBlank()) {
            Sentry.setTag(key, value.toString())
        }
    }

    @Synchronized
    override fun addBreadcrumb(message: String) {
        Sentry.addBreadcrumb(message)
    }

    /**
     * Tag failures are logged and swallowed, so missing static data never fails the build.
     */
    override fun addStaticDataTags(buildStaticData: BuildStaticData) {
        try {
            setTagIfNotBlank("build_cache_enabled", buildStaticData.isBuildCacheEnabled)
            setTagIfNotBlank("agp_cache_enabled", buildStaticData.isAgpBuildCacheEnabled)
            setTagIfNotBlank("config_cache_enabled", buildStaticData.isConfigurationCacheEnabled)
            setTagIfNotBlank("gradle_command", buildStaticData.userGradleCommand)
            setTagIfNotBlank("parallel_exec_enabled", buildStaticData.isGradleParallelExecutionEnabled)
            setTagIfNotBlank("jvm_args", buildStaticData.jvmArgs)
            setTagIfNotBlank("operating_system", buildStaticData.operatingSystem)
            setTagIfNotBlank("build_env", buildStaticData.buildEnvironment)
            setTagIfNotBlank("jre_version", buildStaticData.javaRuntimeVersion)
            setTagIfNotBlank("jdk_version", buildStaticData.javaVersion)
        } catch (t: Throwable) {
            logger.warn("Failed to set static data on Sentry, continuing...", t)
        }
    }

    override fun sendEvent(
        level: SentryLevel,
        message: String,
        appId: String,
        swazzlerVersion: String,
        variant: String
    ) {
        // These tags go on this event only, not on the global scope like the setTagIfNotBlank
        // calls.
        Sentry.captureEvent(
            SentryEvent()
                .apply {
                    this.message = Message().apply { this.message = message }
                    this.level = level

                    this.setTag("app-id", appId)
                    this.setTag("swazzle-version", swazzlerVersion)
                    this.setTag("variant", variant)
                })
    }

    @Synchronized
    override fun sendException(throwable: Throwable) {
        // Failures inside the Sentry client are logged rather than thrown, so reporting an error
        // cannot cause a second one.
        try {
            Sentry.captureException(throwable)
        } catch (e: Exception) {
            logger.error("An exception was thrown by the Sentry client while attempting to send an exception.", e)
        }
    }

    override fun setAppSentryTags(apiToken: String, appId: String, variant: String) {
        // Keeps only the first eight characters and adds a fixed mask, so the token needs at least
        // eight characters or substring throws. The variant name is part of the tag key, so each
        // variant keeps its own tags.
        val truncatedApiToken = apiToken.substring(0, 8) + "************************"
        setTagIfNotBlank("api-token-$variant", truncatedApiToken)
        setTagIfNotBlank("app-id-$variant", appId)
    }

    override fun close() {
        Sentry.close()
    }

    private class SentryOptionsConfigurer : Sentry.OptionsConfiguration<SentryOptions> {
        override fun configure(option: SentryOptions) {
            option.dsn = "https://YOUR_SENTRY_PUBLIC_KEY@sentry.example/0"
            option.addInAppInclude("io.embrace")
            option.environment = "prod"
            // Limits how long flushing may wait, for example at close, to five seconds.
            option.flushTimeoutMillis = 5_000
            option.release = "0.9.0"
            // A rate of 1.0 samples every transaction.
            option.tracesSampleRate = 1.0
        }

        companion object {
            val instance = SentryOptionsConfigurer()
        }
    }

    init {
        // The client is initialized each time this class is constructed. This runs after the
        // logger field above is set, because initializers run in declaration order.
        Sentry.init(SentryOptionsConfigurer.instance)

        setTagIfNotBlank("gradle-version", GradleVersion.current())
        setTagIfNotBlank("android-gradle-plugin-version", AgpVersion.CURRENT.version.toString())

    }

}
