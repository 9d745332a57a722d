/*
 * Exposes a DependencyInjectionProvider as a Gradle shared build service. Every property and
 * tearDown is forwarded to a DefaultDependencyInjectionProvider, which is built on first access
 * from the Params list. Because the class is AutoCloseable, Gradle calls close when it disposes of
 * the service, and close forwards to the delegate's tearDown.
 */
package io.embrace.android.gradle.swazzler.di

import com.google.common.annotations.VisibleForTesting
import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.network.NetworkService
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildDataSender
import okhttp3.OkHttpClient
import org.gradle.api.provider.ListProperty
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

internal abstract class DependencyInjectionProviderBuildService :
    DependencyInjectionProvider,
    BuildService<DependencyInjectionProviderBuildService.Params>,
    AutoCloseable {
    interface Params : BuildServiceParameters {
        /**
         * Set by BuildServiceConfigurer; when it is absent, the delegate is built with no
         * parameters and gets the default Config.
         */
        val dependencyInjectionParams: ListProperty<DependencyInjectionParams>
    }

    /**
     * Built lazily, so the parameters are read and the delegate created only when a property is
     * first used.
     */
    private val delegate by lazy {
        initializeDelegateDependencyInjectionProvider()
    }

    @VisibleForTesting
    protected open fun initializeDelegateDependencyInjectionProvider() =
    if (parameters.dependencyInjectionParams.isPresent) {
        // Spreads the list into the delegate's vararg constructor.
        DefaultDependencyInjectionProvider(*parameters.dependencyInjectionParams.get().toTypedArray())
    } else {
        DefaultDependencyInjectionProvider()
    }

    override val gson: Gson
        get() = delegate.gson

    override val buildDataSender: BuildDataSender
        get() = delegate.buildDataSender

    override val networkService: NetworkService
        get() = delegate.networkService

    override val okHttpClient: OkHttpClient
        get() = delegate.okHttpClient

    override val config: Config
        get() = delegate.config

    override fun tearDown() {
        delegate.tearDown()
    }

    override fun close() {
        // tearDown reads the delegate, so closing a service that was never used still creates the
        // delegate first.
        tearDown()
    }
}
