/*
 * Reads JVM system properties and environment variables and returns null instead of propagating
 * the exceptions these lookups can throw. Each caught exception is logged at debug level, so
 * callers handle a blocked lookup the same way as an absent value.
 */
package io.embrace.android.gradle.swazzler.util

import io.embrace.android.gradle.swazzler.Logger

class SystemWrapper {
    private val logger = Logger.newLogger(SystemWrapper::class.java)

    fun getProperty(key: String): String? {
        return try {
            System.getProperty(key)
        } catch (e: SecurityException) {
            logger.debug("SecurityException thrown while trying to get system property $key", e)
            null
        } catch (e: IllegalArgumentException) {
            logger.debug("IllegalArgumentException thrown while trying to get system property $key", e)
            null
        }
    }

    /**
     * System.getenv also returns null for an undefined variable, so a null result does not tell a
     * caller whether access was denied or the variable is simply missing.
     */
    fun getenv(name: String): String? {
        val envPath: String?
        try {
            envPath = System.getenv(name)
        } catch (e: SecurityException) {
            logger.debug("SecurityException thrown while trying to get system property $name", e)
            return null
        }
        return envPath
    }
}
