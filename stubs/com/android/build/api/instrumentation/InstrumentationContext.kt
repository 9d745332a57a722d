// Stand-in for the Android Gradle Plugin's com.android.build.api.instrumentation.InstrumentationContext:
// the ASM api version the host visits classes with.
package com.android.build.api.instrumentation

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

interface InstrumentationContext {
    @get:Input
    val apiVersion: Property<Int>
}
