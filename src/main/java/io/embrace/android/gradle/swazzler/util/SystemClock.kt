/*
 * Wall-clock milliseconds, which can jump if the system time is changed.
 */
package io.embrace.android.gradle.swazzler.util

/**
 * [Clock] reading the system time.
 */
class SystemClock : Clock {
    override fun now(): Long = System.currentTimeMillis()
}
