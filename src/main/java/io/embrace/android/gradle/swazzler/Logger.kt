/*
 * Routes each line by comparing its level to one build-wide Embrace level. ERROR lines always go
 * to Gradle's error output. Other lines at or above the level are raised to warn or lifecycle
 * output, and the rest are lowered to debug. The level lives in the companion, so
 * setEmbraceLogLevel changes it for every Logger at once.
 */
package io.embrace.android.gradle.swazzler

import org.gradle.api.logging.Logging

/**
 * The plugin's own logger: wraps Gradle's logger for [T] and drops lines below the Embrace log
 * level set for the build (embrace.logLevel).
 */
class Logger<T>(clazz: Class<T>) {

    private val delegate = Logging.getLogger(clazz)

    /**
     * Ordered from the most to the least verbose, so DEBUG <= INFO.
     */
    enum class EmbraceLogLevel { DEBUG, INFO, WARN, ERROR }

    companion object {
        private val DEFAULT_LEVEL = EmbraceLogLevel.WARN

        @Volatile
        @JvmStatic
        var embraceLogLevel: EmbraceLogLevel = DEFAULT_LEVEL
            private set

        @JvmStatic
        fun <T> newLogger(clazz: Class<T>): Logger<T> = Logger(clazz)

        /**
         * Null, blank or unknown values keep the default level; the name is read in any case.
         */
        @JvmStatic
        fun setEmbraceLogLevel(level: String?) {
            // The name is trimmed and compared without case, so " info " selects INFO; an unknown
            // value given after a known one resets the level to WARN rather than keeping the
            // earlier one.
            embraceLogLevel = EmbraceLogLevel.values().firstOrNull { it.name.equals(level?.trim(), ignoreCase = true) }
                ?: DEFAULT_LEVEL
        }
    }

    /**
     * Lines the Embrace level lets through go to Gradle's lifecycle output, so they show without
     * --info; lines below it go to Gradle's debug output.
     */
    private fun log(level: EmbraceLogLevel, message: String, throwable: Throwable?) {
        // Enum order decides: with the default WARN, info() and debug() fall to debug output, and
        // a WARN line at level ERROR also drops to debug.
        val shown = level >= embraceLogLevel
        when {
            level == EmbraceLogLevel.ERROR -> delegate.error(message, throwable)
            level == EmbraceLogLevel.WARN && shown -> delegate.warn(message, throwable)
            shown -> delegate.lifecycle(message, throwable)
            else -> delegate.debug(message, throwable)
        }
    }

    fun debug(message: String) = log(EmbraceLogLevel.DEBUG, message, null)

    fun debug(message: String, throwable: Throwable?) = log(EmbraceLogLevel.DEBUG, message, throwable)

    fun info(message: String) = log(EmbraceLogLevel.INFO, message, null)

    fun info(message: String, throwable: Throwable?) = log(EmbraceLogLevel.INFO, message, throwable)

    fun warn(message: String) = log(EmbraceLogLevel.WARN, message, null)

    fun warn(message: String, throwable: Throwable?) = log(EmbraceLogLevel.WARN, message, throwable)

    fun error(message: String) = log(EmbraceLogLevel.ERROR, message, null)

    fun error(message: String, throwable: Throwable?) = log(EmbraceLogLevel.ERROR, message, throwable)
}
