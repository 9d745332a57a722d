package io.embrace.android.gradle.swazzler.di

/**
 * Milliseconds; used as the total call timeout of the quick client.
 */
const val SHORT_NETWORK_CALL_TIMEOUT = 3000L
/**
 * Seconds; the write timeout of the shared client.
 */
const val OK_HTTP_WRITE_TIMEOUT_IN_SECONDS = 120
