package io.embrace.android.gradle.swazzler.di

import java.io.Serializable

/**
 * Values that configure the [DependencyInjectionProvider]; kept in a build service parameter, so
 * Serializable.
 */
interface DependencyInjectionParams : Serializable
