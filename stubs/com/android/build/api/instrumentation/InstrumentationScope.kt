// Stand-in for the Android Gradle Plugin's com.android.build.api.instrumentation.InstrumentationScope.
package com.android.build.api.instrumentation

enum class InstrumentationScope { ALL, PROJECT }
