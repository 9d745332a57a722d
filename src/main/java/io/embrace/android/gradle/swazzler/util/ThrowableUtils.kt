/*
 * Adds findRootCause to every Throwable.
 */
package io.embrace.android.gradle.swazzler.util

/**
 * Follows the cause chain to its last element; a throwable without a cause is its own root.
 */
fun Throwable.findRootCause(): Throwable {
    var rootCause = this
    // Also stops at a throwable that names itself as its cause; A caused by B caused by C gives C.
    while (rootCause.cause != null && rootCause.cause !== rootCause) {
        rootCause = rootCause.cause!!
    }
    return rootCause
}
