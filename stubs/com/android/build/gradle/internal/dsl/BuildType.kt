// Stand-in for the Android Gradle Plugin's build type: its name and whether it is debuggable.
package com.android.build.gradle.internal.dsl

class BuildType(val name: String, val isDebuggable: Boolean)
