/*
 * Returns a non-null value typed as T, otherwise throws NullPointerException with the message.
 */
package io.embrace.android.gradle.swazzler.util

fun <T> checkNotNull(underValidation: T?, customErrorMessage: String = ""): T {
    if (underValidation == null) {
        throw NullPointerException(customErrorMessage)
    }
    return underValidation
}
