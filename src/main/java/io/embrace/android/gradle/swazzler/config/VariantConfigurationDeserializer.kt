/*
 * Converts one Embrace config JSON document into a VariantConfiguration through Gson, adding the
 * variant name and version given to the constructor. deserialize reads each top-level key in its
 * own try block. A failure on app_id, api_token, sdk_config or unity is rethrown as a
 * SwazzlerException naming the key. A failure on ndk_enabled is only logged, and that field
 * becomes null. The sdk_config object is checked by validateSections, which only logs problems,
 * and is then kept as a raw JSON string. validateBoolean and parseInteger are the shared value
 * checks used by both paths.
 */
package io.embrace.android.gradle.swazzler.config

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.unity.UnityConfig
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import java.lang.reflect.Type

/**
 * Convert the json-based Embrace config file into an object
 */
class VariantConfigurationDeserializer(
    val logger: Logger<*>,
    private val variantName: String?,
    private val variantVersion: String?
) : JsonDeserializer<VariantConfiguration> {

    /**
     * Any failure of Gson's asInt, such as an array, an object or a non-numeric string, is
     * rethrown as JsonParseException "Invalid integer", and the original cause is dropped.
     */
    @Throws(JsonParseException::class)
    private fun parseInteger(json: JsonElement): Int {
        try {
            return json.asInt
        } catch (e: Exception) {
            throw JsonParseException("Invalid integer")
        }
    }

    /**
     * Each of the five sections is checked in its own try block, so a bad value in one section is
     * logged and the later sections are still checked. Nothing is returned or thrown, so invalid
     * values are still copied into the sdk_config string by deserialize.
     */
    private fun validateSections(jsonObject: JsonObject) {
        try {
            if (jsonObject.has(KEY_CRASH_HANDLER)) {
                val crashHandler = jsonObject[KEY_CRASH_HANDLER]
                // asJsonObject throws if the section is not an object, for example
                // "crash_handler": true; the catch below logs this.
                if (crashHandler.asJsonObject.has(KEY_CRASH_HANDLER_ENABLED)) {
                    validateBoolean(crashHandler.asJsonObject[KEY_CRASH_HANDLER_ENABLED])
                }
            }
        } catch (e: Exception) {
            logger.error("An error occurred when reading %s: %s".format(KEY_CRASH_HANDLER, e.localizedMessage))
        }
        try {
            if (jsonObject.has(KEY_NETWORKING)) {
                val networking = jsonObject[KEY_NETWORKING]
                if (networking.asJsonObject.has(KEY_CAPTURE_REQUEST_CONTENT_LENGTH)) {
                    validateBoolean(networking.asJsonObject[KEY_CAPTURE_REQUEST_CONTENT_LENGTH])
                }
            }
        } catch (e: Exception) {
            logger.error("An error occurred when reading %s: %s".format(KEY_NETWORKING, e.localizedMessage))
        }
        try {
            if (jsonObject.has(KEY_SESSION)) {
                val session = jsonObject[KEY_SESSION]
                if (session.asJsonObject.has(KEY_SESSION_ASYNC_END)) {
                    validateBoolean(session.asJsonObject[KEY_SESSION_ASYNC_END])
                }
                if (session.asJsonObject.has(KEY_SESSION_MAX_SESSION_SECONDS)) {
                    // The parsed value is discarded; the call only confirms that
                    // max_session_seconds reads as an integer, so "abc" gets logged.
                    parseInteger(session.asJsonObject[KEY_SESSION_MAX_SESSION_SECONDS])
                }
            }
        } catch (e: Exception) {
            logger.error("An error occurred when reading %s: %s".format(KEY_SESSION, e.localizedMessage))
        }
        try {
            if (jsonObject.has(KEY_STARTUP_MOMENT)) {
                val startupMoment = jsonObject[KEY_STARTUP_MOMENT]
                if (startupMoment.asJsonObject.has(KEY_SESSION_PROPERTIES_STARTUP_AUTOMATICALLY_END)) {
                    validateBoolean(startupMoment.asJsonObject[KEY_SESSION_PROPERTIES_STARTUP_AUTOMATICALLY_END])
                }
                if (startupMoment.asJsonObject.has(KEY_SESSION_PROPERTIES_STARTUP_TAKE_SCREENSHOT)) {
                    validateBoolean(startupMoment.asJsonObject[KEY_SESSION_PROPERTIES_STARTUP_TAKE_SCREENSHOT])
                }
            }
        } catch (e: Exception) {
            logger.error("An error occurred when reading %s: %s".format(KEY_STARTUP_MOMENT, e.localizedMessage))
        }
        try {
            if (jsonObject.has(KEY_TAPS)) {
                val taps = jsonObject[KEY_TAPS]
                if (taps.asJsonObject.has(KEY_CAPTURE_COORDINATES)) {
                    validateBoolean(taps.asJsonObject[KEY_CAPTURE_COORDINATES])
                }
            }
        } catch (e: Exception) {
            logger.error("An error occurred when reading %s: %s".format(KEY_TAPS, e.localizedMessage))
        }
    }

    @Throws(JsonParseException::class)
    fun validateBoolean(json: JsonElement?): Boolean {
        // A null, object, array or JsonNull element fails this cast with a cast exception rather
        // than JsonParseException; the callers catch any Exception.
        val primitive = json as JsonPrimitive
        if (primitive.isBoolean) {
            return json.asBoolean
        } else if (primitive.isString) {
            // Strings are matched ignoring case, so "TRUE" gives true and "False" gives false; any
            // other string, such as "yes", falls through to the throw.
            if (json.asString.equals("true", ignoreCase = true)) {
                return true
            }
            if (json.asString.equals("false", ignoreCase = true)) {
                return false
            }
        } else {
            // A numeric primitive maps 1 to true and 0 to false; any other number, such as 2,
            // falls through to the throw.
            when (json.asInt) {
                0 -> return false
                1 -> return true
            }
        }
        throw JsonParseException("Invalid boolean")
    }

    /**
     * The top-level keys are read in deserialize. The section keys and their nested keys are only
     * looked up inside their own section object, either in validateSections or in the unity block.
     */
    companion object {
        private const val KEY_APP_ID = "app_id"
        private const val KEY_API_TOKEN = "api_token"
        private const val KEY_NDK_ENABLED = "ndk_enabled"
        private const val KEY_SDK_CONFIG = "sdk_config"

        // unity
        private const val KEY_UNITY = "unity"
        private const val KEY_UNITY_SYMBOLS_ARCHIVE_NAME = "symbols_archive_name"

        // crash handler
        private const val KEY_CRASH_HANDLER = "crash_handler"
        private const val KEY_CRASH_HANDLER_ENABLED = "enabled"

        // networking
        private const val KEY_NETWORKING = "networking"
        private const val KEY_CAPTURE_REQUEST_CONTENT_LENGTH = "capture_request_content_length"

        // session
        private const val KEY_SESSION = "session"
        private const val KEY_SESSION_ASYNC_END = "async_end"
        private const val KEY_SESSION_MAX_SESSION_SECONDS = "max_session_seconds"

        // startup moment
        private const val KEY_STARTUP_MOMENT = "startup_moment"
        private const val KEY_SESSION_PROPERTIES_STARTUP_AUTOMATICALLY_END = "automatically_end"
        private const val KEY_SESSION_PROPERTIES_STARTUP_TAKE_SCREENSHOT = "take_screenshot"

        // taps
        private const val KEY_TAPS = "taps"
        private const val KEY_CAPTURE_COORDINATES = "capture_coordinates"
    }

    @Throws(JsonParseException::class)
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): VariantConfiguration {
        // This call sits outside any try block, so a root that is not a JSON object fails here
        // without a SwazzlerException wrapper.
        val jsonObject = json.asJsonObject
        val appId: String?
        val apiToken: String?
        var ndkEnabled: Boolean?
        val sdkConfig: String?
        val unityConfig: UnityConfig?
        try {
            // A missing key gives null. A value that asString cannot read, such as an object, an
            // array or JsonNull, is rethrown below as a SwazzlerException naming app_id.
            appId = if (jsonObject.has(KEY_APP_ID)) {
                jsonObject[KEY_APP_ID].asString
            } else {
                null
            }
        } catch (e: Exception) {
            throw SwazzlerException("An error occurred when reading %s: %s".format(KEY_APP_ID, e.localizedMessage))
        }
        try {
            apiToken =
                if (jsonObject.has(KEY_API_TOKEN)) {
                    jsonObject[KEY_API_TOKEN].asString
                } else {
                    null
                }
        } catch (e: Exception) {
            throw SwazzlerException("An error occurred when reading %s: %s".format(KEY_API_TOKEN, e.localizedMessage))
        }
        // Unlike the other fields, an unreadable ndk_enabled does not stop the build; it is logged
        // and set to null, so "ndk_enabled": "yes" ends up as null.
        try {
            ndkEnabled =
                if (jsonObject.has(KEY_NDK_ENABLED)) {
                    validateBoolean(jsonObject[KEY_NDK_ENABLED])
                } else {
                    null
                }
        } catch (e: Exception) {
            logger.error("The boolean field %s cannot be parsed. Please check the Embrace configuration file.".format(KEY_NDK_ENABLED))
            ndkEnabled = null
        }
        try {
            sdkConfig =
                if (jsonObject.has(KEY_SDK_CONFIG)) {
                    // An explicit JSON null is rejected before getAsJsonObject. The catch below
                    // wraps this SwazzlerException again, so its message is nested inside the
                    // outer message.
                    if (jsonObject[KEY_SDK_CONFIG].isJsonNull) {
                        throw SwazzlerException("The boolean field %s cannot be parsed. Please check the Embrace configuration file.".format(KEY_SDK_CONFIG))
                    }
                    // Validation only logs, so the object is always kept once it reads as an
                    // object. toString writes it back as compact JSON, so the file's original
                    // whitespace is not preserved.
                    validateSections(jsonObject.getAsJsonObject(KEY_SDK_CONFIG))
                    jsonObject.getAsJsonObject(KEY_SDK_CONFIG).toString()
                } else {
                    null
                }
        } catch (e: Exception) {
            throw SwazzlerException("An error occurred when reading %s: %s".format(KEY_SDK_CONFIG, e.localizedMessage))
        }
        try {
            unityConfig =
                if (jsonObject.has(KEY_UNITY)) {
                    // The builder receives a symbols archive name only when the key is present, so
                    // "unity": {} still yields a built UnityConfig.
                    val unityConfigBuilder = UnityConfig.newBuilder()

                    jsonObject.getAsJsonObject(KEY_UNITY).let { unityJsonObject ->
                        if (unityJsonObject.has(KEY_UNITY_SYMBOLS_ARCHIVE_NAME)) {
                            val symbolsArchiveName: String? = unityJsonObject[KEY_UNITY_SYMBOLS_ARCHIVE_NAME].asString
                            // "symbols_archive_name": "" is rejected here; the catch below then
                            // wraps this message in the generic unity error.
                            if (symbolsArchiveName.isNullOrEmpty()) {
                                throw SwazzlerException(
                                    "Failed to read Unity config. " +
                                        "The unity:symbols_archive_name cannot be an empty string. " +
                                        "Please set a valid value or remove the key from your embrace-config.json file."
                                )
                            }
                            unityConfigBuilder.withSymbolsArchiveName(symbolsArchiveName)
                        }
                    }

                    unityConfigBuilder.build()
                } else {
                    null
                }
        } catch (e: Exception) {
            throw SwazzlerException("An error occurred when reading %s config: %s".format(KEY_UNITY, e.localizedMessage))
        }
        // The variant name and version come from the constructor, not from the JSON, so each
        // variant's deserializer stamps its own values on the result.
        return VariantConfiguration(appId, apiToken, ndkEnabled, sdkConfig, unityConfig, variantName, variantVersion)
    }
}
