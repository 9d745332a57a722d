/*
 * Wraps the Unity native symbols folder so it can be kept in a Gradle property and serialized.
 */
package io.embrace.android.gradle.swazzler.config.unity

import java.io.File
import java.io.Serializable

/**
 * The folder holding a Unity build's native symbols, one sub-folder per architecture; null when
 * none was found.
 */
data class UnitySymbolsDir(val unitySymbolsDir: File?) : Serializable {

    /**
     * True only when a path is set and it names an existing directory; a null path or a plain file
     * gives false.
     */
    fun isDirPresent(): Boolean = unitySymbolsDir?.isDirectory == true
}
