/*
 * Gives plugin code access to Gradle's build event listener registry, which Gradle supplies by
 * injection.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import javax.inject.Inject
import org.gradle.build.event.BuildEventsListenerRegistry

/**
 * Created with ObjectFactory.newInstance so Gradle injects its [BuildEventsListenerRegistry].
 */
abstract class BuildEventsListenerRegistryProvider {
    /**
     * Gradle provides the implementation of this abstract getter on the instance it creates.
     */
    @get:Inject
    abstract val buildEventsListenerRegistry: BuildEventsListenerRegistry
}
