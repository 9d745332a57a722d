// Stand-in for the Android Gradle Plugin's com.android.build.api.instrumentation.ClassContext:
// what the host knows about the class being visited.
package com.android.build.api.instrumentation

interface ClassContext {
    val currentClassData: ClassData

    fun loadClassData(className: String): ClassData?
}
