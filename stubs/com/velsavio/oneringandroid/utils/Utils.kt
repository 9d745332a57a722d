// Stand-in for the maker's oneringandroid library (not served): time and backoff helpers.
package com.velsavio.oneringandroid.utils

object Utils {
    private const val BASE_DELAY_MS = 500L

    /** 500 ms for attempt 0, doubling with each attempt. */
    fun calculateExponentialBackoffDelay(attempt: Int): Long = BASE_DELAY_MS shl attempt.coerceIn(0, 20)

    fun timeIntervalInSeconds(startMillis: Long): Double = (System.currentTimeMillis() - startMillis) / 1000.0
}
