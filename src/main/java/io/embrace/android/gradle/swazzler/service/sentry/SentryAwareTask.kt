/*
 * Lets one SentryLogger be handed to each task through a property.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * A task that reports its errors and breadcrumbs through the shared [SentryLogger].
 */
interface SentryAwareTask : Task {
    /**
     * Internal keeps the logger out of the task's inputs for up-to-date checks.
     */
    @get:Internal
    val sentryLogger: Property<SentryLogger>
}
