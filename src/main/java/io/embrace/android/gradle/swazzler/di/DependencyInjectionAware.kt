/*
 * Marks tasks that receive the shared dependency provider through a Gradle property.
 */
package io.embrace.android.gradle.swazzler.di

import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * A task that gets its network and other dependencies from the shared [DependencyInjectionProvider].
 */
interface DependencyInjectionAware : Task {
    /**
     * Internal keeps the provider out of the task's up-to-date and cache inputs.
     */
    @get:Internal
    val dependencyInjectionProvider: Property<DependencyInjectionProvider>
}
