// Stand-in for the Android Gradle Plugin's native build task: the folder of the built native libraries
// per architecture (soFolder from AGP 7.2, objFolder before). It compiles nothing.
package com.android.build.gradle.tasks

import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.Internal

abstract class ExternalNativeBuildTask : DefaultTask() {
    @get:Internal
    abstract val soFolder: DirectoryProperty

    @get:Internal
    val objFolder: File
        get() = soFolder.get().asFile
}
