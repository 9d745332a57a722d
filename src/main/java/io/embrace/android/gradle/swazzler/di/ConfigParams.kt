/*
 * Holds an optional symbol store host URL used to build the provider's Config.
 */
package io.embrace.android.gradle.swazzler.di

data class ConfigParams(val symbolStoreHostUrl: String? = null) : DependencyInjectionParams
