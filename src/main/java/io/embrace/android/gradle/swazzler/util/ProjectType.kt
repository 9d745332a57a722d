/*
 * NativeArchitectureFilesManager finds folders only for NATIVE and UNITY; other values get none.
 */
package io.embrace.android.gradle.swazzler.util

/**
 * The kind of app being built, as told by [ProjectTypeVerifier].
 */
enum class ProjectType {
    NATIVE,
    UNITY,
    REACT_NATIVE,
    OTHER
}
