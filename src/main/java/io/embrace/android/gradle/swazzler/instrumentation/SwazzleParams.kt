/*
 * Holds the settings Gradle hands to the ASM instrumentation, each marked as an @Input so that a
 * changed value makes Gradle rerun it. createClassVisitorImpl reads logLevel and the five
 * shouldInstrument flags to choose which class adapters go into the chain.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.InstrumentationParameters
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleFilter
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

interface SwazzleParams : InstrumentationParameters {
    @get:Input
    val swazzleFilter: Property<SwazzleFilter>

    @get:Input
    val logLevel: Property<Logger.EmbraceLogLevel>

    @get:Input
    val disabled: Property<Boolean>

    /**
     * Only its value matters here, since it is declared as an input; a new value marks the
     * instrumentation out of date.
     */
    @get:Input
    @Suppress("unused")
    val invalidate: Property<Long>

    @get:Input
    val shouldInstrumentFirebaseMessaging: Property<Boolean>

    @get:Input
    val shouldInstrumentWebview: Property<Boolean>

    @get:Input
    val shouldInstrumentOkHttp: Property<Boolean>

    @get:Input
    val shouldInstrumentOnLongClick: Property<Boolean>

    @get:Input
    val shouldInstrumentOnClick: Property<Boolean>
}
