// Stand-in for the Android Gradle Plugin's com.android.build.api.instrumentation.InstrumentationParameters:
// marker of a factory's parameters.
package com.android.build.api.instrumentation

import java.io.Serializable

/**
 * Lacks AGP's nested None parameters type.
 */
interface InstrumentationParameters : Serializable
