/*
 * A single-method interface; SystemClock implements it with System.currentTimeMillis.
 */
package io.embrace.android.gradle.swazzler.util

/**
 * Source of the current time in milliseconds.
 */
interface Clock {
    fun now(): Long
}
