/*
 * Builds the plugin's shared objects on first use: HTTP clients, network services, a build data
 * sender, Gson and Config. Each one sits behind a Kotlin lazy, so it is created at most once per
 * provider. Incoming parameters are keyed by class name, and Config is taken from a ConfigParams
 * entry when one is given. Both network services take their base URL from the resolved Config. The
 * muted service that backs the build data sender uses a short-timeout copy of the main OkHttp
 * client.
 */
package io.embrace.android.gradle.swazzler.di

import com.google.common.annotations.VisibleForTesting
import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.getBaseUrl
import io.embrace.android.gradle.swazzler.network.NetworkService
import io.embrace.android.gradle.swazzler.network.OkHttpNetworkService
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildDataSender
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Default implementation of the [DependencyInjectionProvider]
 *
 * [params] [DependencyInjectionParams] used for configuring the [DependencyInjectionProvider], see [DependencyInjectionParams.kt]
 */
open class DefaultDependencyInjectionProvider(vararg params: DependencyInjectionParams) : DependencyInjectionProvider {

    private val logger = Logger.newLogger(DefaultDependencyInjectionProvider::class.java)
    /**
     * Keyed by runtime class, so if two parameters of the same class are passed, associateBy keeps
     * only the last one.
     */
    private val parameters = initializeParameters(*params)

    /**
     * Reads the lazy below on every access, so all callers share one client.
     */
    override val okHttpClient: OkHttpClient
        get() = resolveOkHttpClient()
    /**
     * Overriding initializeOkHttpClient changes the quick client and both network services too,
     * because they all derive from the client it returns.
     */
    private val okHttpClientLazy = lazy { initializeOkHttpClient() }

    private val quickResponsiveOkHttpClientLazy = lazy { initializeOkHttpClientQuickResponsive() }

    @VisibleForTesting
    protected open fun initializeOkHttpClient(): OkHttpClient =
        OkHttpClient()
            .newBuilder()
            .writeTimeout(OK_HTTP_WRITE_TIMEOUT_IN_SECONDS.toLong(), TimeUnit.SECONDS)
            .build()

    @VisibleForTesting
    protected fun initializeOkHttpClientQuickResponsive(): OkHttpClient =
        resolveOkHttpClient()
            .newBuilder()
            .callTimeout(Duration.ofMillis(SHORT_NETWORK_CALL_TIMEOUT))
            .build()

    @VisibleForTesting
    protected fun initializeParameters(vararg params: DependencyInjectionParams): Map<String, DependencyInjectionParams> =
        params.associateBy { it::class.toString() }

    override val buildDataSender: BuildDataSender
        get() = resolveBuildDataSender()
    private val buildDataSenderLazy = lazy { initializeBuildDataSender() }

    @VisibleForTesting
    protected fun initializeBuildDataSender(): BuildDataSender = BuildDataSender(resolveMutedNetworkService(), resolveGson())

    override val config: Config
        get() = resolveConfig()
    private val configLazy = lazy { initializeConfig() }

    @VisibleForTesting
    protected fun initializeConfig(): Config {
        logger.debug("Initializing Config")
        // With no ConfigParams entry, this falls through to the default Config().
        val providedConfig = parameters[ConfigParams::class.toString()]
        return providedConfig?.let {
            logger.debug("Replacing host with:$providedConfig")
            // The cast relies on the key being ConfigParams' own class name, so only a
            // ConfigParams value can be stored under it.
            val symbolStoreHostUrl = (providedConfig as ConfigParams).symbolStoreHostUrl
            Config(symbolStoreHostUrl)
        } ?: Config()
    }

    override val networkService: NetworkService
        get() = resolveNetworkService()
    /**
     * Uses the main client without a call timeout and with normal logging.
     */
    private val networkServiceLazy = lazy { initializeNetworkService(resolveOkHttpClient(), resolveConfig()) }

    private fun resolveMutedNetworkService(): NetworkService = mutedNetworkServiceLazy.value
    private val mutedNetworkServiceLazy = lazy {
        initializeNetworkService(resolveQuickResponsiveOkHttpClient(), resolveConfig(), muteLogs = true)
    }

    @VisibleForTesting
    protected fun initializeNetworkService(
        okHttpClient: OkHttpClient,
        configuration: Config,
        muteLogs: Boolean = false
    ) =
        OkHttpNetworkService(
            okHttpClient,
            getBaseUrl(configuration.symbolStoreHostUrl),
            muteLogs
        )

    override val gson: Gson
        get() = resolveGson()
    private val gsonLazy = lazy { createGson() }

    private fun resolveBuildDataSender(): BuildDataSender = buildDataSenderLazy.value
    private fun resolveConfig(): Config = configLazy.value
    private fun resolveGson(): Gson = gsonLazy.value
    private fun resolveNetworkService(): NetworkService = networkServiceLazy.value
    private fun resolveQuickResponsiveOkHttpClient(): OkHttpClient = quickResponsiveOkHttpClientLazy.value
    private fun resolveOkHttpClient(): OkHttpClient = okHttpClientLazy.value
    private fun createGson(): Gson = Gson()

    override fun tearDown() {
        // No-op need for default implementation
    }
}

/**
 * Total call timeout in milliseconds for the quick client.
 */
const val SHORT_NETWORK_CALL_TIMEOUT = 3000L
/**
 * Write timeout in seconds for the main client.
 */
const val OK_HTTP_WRITE_TIMEOUT_IN_SECONDS = 120
