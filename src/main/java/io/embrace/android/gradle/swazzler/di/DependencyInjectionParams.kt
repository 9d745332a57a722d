/*
 * Defines the serializable values that set up dependency injection and builds them from the
 * plugin's Config.
 */
package io.embrace.android.gradle.swazzler.di

import io.embrace.android.gradle.swazzler.config.Config
import java.io.Serializable

/**
 * Values that configure the [DependencyInjectionProvider]; kept in a build service parameter, so
 * Serializable.
 */
interface DependencyInjectionParams : Serializable

/**
 * One entry per kind of params; the provider keeps a single value per params class.
 */
fun buildDependencyInjectionParams(config: Config): Array<DependencyInjectionParams>{
    // Holds one ConfigParams entry; another kind of params would be added as a further array
    // entry.
    return arrayOf(
        config.toConfigParams()
    )
}
/**
 * Copies only the symbol store host URL out of Config.
 */
private fun Config.toConfigParams() = ConfigParams(symbolStoreHostUrl)
