package io.embrace.android.gradle.swazzler.service.sentry

import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

/**
 * Project extension that holds the shared [SentryLogger].
 */
internal open class SentryLoggerExtension(objectFactory: ObjectFactory) {
    /**
     * Set once during setup so code holding only the project can look up the same logger instance.
     */
    val sentryLogger: Property<SentryLogger> = objectFactory.property(SentryLogger::class.java)
}
