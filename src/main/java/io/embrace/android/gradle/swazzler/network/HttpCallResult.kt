/*
 * Sealed outcome of one HTTP call: a successful body, a failing status code with a message, or a
 * caught exception.
 */
package io.embrace.android.gradle.swazzler.network

sealed class HttpCallResult {

    data class Success(val responseBody: String?) : HttpCallResult()

    data class Failure(val errorMessage: String?, val code: Int) : HttpCallResult()

    data class Error(val exception: Exception) : HttpCallResult()
}
