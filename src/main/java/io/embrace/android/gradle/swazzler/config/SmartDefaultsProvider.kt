/*
 * Fallback values for settings the user left unset, read fresh from the host OS or the Gradle
 * project on each call, with nothing cached.
 */
package io.embrace.android.gradle.swazzler.config

import io.embrace.android.gradle.swazzler.plugin.isUnityExternalDependencyManagerEnabled
import io.embrace.android.gradle.swazzler.util.ProjectType
import org.gradle.api.Project

/**
 * Defaults chosen from the project and machine when the user set no value.
 */
object SmartDefaultsProvider {

    /**
     * Extracted class files are encoded on file systems that ignore case (macOS, Windows), where
     * a.class and A.class would collide.
     */
    fun getEncodeExtractedFileNamesSmartDefault(): Boolean {
        // A missing os.name gives an empty string and false; names such as Mac OS X or Windows
        // match, Linux does not.
        val os = System.getProperty("os.name").orEmpty().lowercase()
        return os.contains("mac") || os.contains("windows")
    }

    /**
     * When Unity's External Dependency Manager installs the dependencies, the plugin adds none.
     */
    fun getDisabledDependencyInjectionSmartDefault(project: Project): Boolean =
        project.isUnityExternalDependencyManagerEnabled

    /**
     * Native and Unity apps ship native libraries, whose symbols are uploaded.
     */
    fun getNdkEnabledSmartDefault(projectType: ProjectType): Boolean =
        projectType == ProjectType.NATIVE || projectType == ProjectType.UNITY
}
