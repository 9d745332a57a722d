/*
 * Each check compares the running Gradle with a GradleVersion constant, so one plugin build can
 * call APIs that only some Gradle versions have.
 */
package io.embrace.android.gradle.swazzler.util

import org.gradle.api.Transformer
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

/**
 * Calls of the Gradle API whose form depends on the Gradle version running the build.
 */
object GradleCompatibilityHelper {

    /**
     * ProviderFactory.gradleProperty exists from Gradle 6.2.
     */
    fun isGradlePropertyAvailable(): Boolean = GradleVersion.isAtLeast(GradleVersion.GRADLE_6_2)

    /**
     * Provider.zip exists from Gradle 6.6.
     */
    fun isZipSupported(): Boolean = GradleVersion.isAtLeast(GradleVersion.GRADLE_6_6)

    /**
     * Provider.forUseAtConfigurationTime is needed from Gradle 6.5 and is deprecated from 7.4, where
     * every provider may be read at configuration time; it is called reflectively in between.
     */
    fun <T> forUseAtConfigurationTime(provider: Provider<T>): Provider<T> =
        if (GradleVersion.isAtLeast(GradleVersion.GRADLE_6_5) && GradleVersion.isBelow(GradleVersion.GRADLE_7_4)) {
            // Invoked by reflection on the provider's runtime class. For example, Gradle 7.3 calls
            // it, while 6.4 and 7.4 return the provider unchanged.
            @Suppress("UNCHECKED_CAST")
            provider.javaClass.getMethod("forUseAtConfigurationTime").invoke(provider) as Provider<T>
        } else {
            provider
        }

    /**
     * Before Gradle 7.0 a transformer of Provider.map may not return null, so the value is mapped
     * in a plain provider there, where null means no value.
     */
    fun <T : Any, R> map(
        provider: Provider<T>,
        providerFactory: ProviderFactory,
        transformer: Transformer<R, T>
    ): Provider<R & Any> =
        if (GradleVersion.isAtLeast(GradleVersion.GRADLE_7_0)) {
            // From Gradle 7.0 on, a null from the transformer leaves the mapped provider without a
            // value.
            provider.map(transformer)
        } else {
            // Lazy: a provider without a value, or a transformer returning null, yields a provider
            // without a value.
            providerFactory.provider { provider.orNull?.let { transformer.transform(it) } }
        }
}
