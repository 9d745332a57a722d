// Stand-in for the Android Gradle Plugin's com.android.build.gradle.BaseExtension: the boot class path
// (the android.jar the build runs with) and the old Transform API registration, which it records.
package com.android.build.gradle

import com.android.build.api.transform.Transform
import java.io.File

abstract class BaseExtension {

    /**
     * The transforms registered, in order, with the dependencies each was given.
     */
    val transforms = mutableListOf<Transform>()
    val transformDependencies = mutableListOf<List<Any>>()

    /**
     * The jar holding the Android framework classes found on this JVM's class path, if any.
     */
    fun getBootClasspath(): List<File> = try {
        val source = Class.forName("android.view.View").protectionDomain.codeSource
        listOfNotNull(source?.location?.toURI()?.let { File(it) })
    } catch (e: ClassNotFoundException) {
        emptyList()
    }

    /**
     * Unlike AGP, this only records the transform; no transform task is created, so it never runs.
     */
    fun registerTransform(transform: Transform, vararg dependencies: Any) {
        transforms += transform
        transformDependencies += dependencies.toList()
    }
}
