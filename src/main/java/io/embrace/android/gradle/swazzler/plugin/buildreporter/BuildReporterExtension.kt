package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

/**
 * [org.gradle.api.Plugin] extension to allow providing an implementation of the [BuildReporter] implementation.
 */
open class BuildReporterExtension(objectFactory: ObjectFactory) {

    /**
     * [Property] to set a custom build reporter.
     */
    val buildReporter: Property<ProvidedBuildReporter> = objectFactory.property(ProvidedBuildReporter::class.java)
}
