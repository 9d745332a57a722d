/*
 * Copies the swazzler extension's settings into the per-variant SwazzleParams that the class
 * visitor factory reads when it instruments classes.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleFilter
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension

/**
 * Fills the instrumentation parameters from the `swazzler { }` extension when agp configures the
 * factory of a variant.
 */
internal fun setParameters(params: SwazzleParams, swazzlerExtension: SwazzlerExtension) {
    // The skip list is read with get() here, so its value is fixed at this point and later changes
    // to the extension are not seen; it is wrapped as a filter on class names.
    params.swazzleFilter.set(SwazzleFilter(swazzlerExtension.classSkipList.get(), SwazzleFilter.Kind.CLASS))
    // Copies the plugin's current global log level into the params.
    params.logLevel.set(Logger.embraceLogLevel)
    params.disabled.set(swazzlerExtension.disableSwazzling)
    // A new value on each configuration makes agp instrument every class again instead of reusing
    // its outputs.
    params.invalidate.set(if (swazzlerExtension.forceIncrementalOverwrite.get()) System.currentTimeMillis() else 0L)
    // Each of these flags decides whether one class adapter joins the visitor chain for this
    // variant.
    params.shouldInstrumentFirebaseMessaging.set(swazzlerExtension.instrumentFirebaseMessaging)
    params.shouldInstrumentWebview.set(swazzlerExtension.instrumentWebview)
    params.shouldInstrumentOkHttp.set(swazzlerExtension.instrumentOkHttp)
    params.shouldInstrumentOnLongClick.set(swazzlerExtension.instrumentOnLongClick)
    params.shouldInstrumentOnClick.set(swazzlerExtension.instrumentOnClick)
}
