@file:JvmName("SwazzlerPluginKt")

package io.embrace.android.gradle.swazzler.plugin

/**
 * Name under which the Android Gradle plugin registers its extension; looked up and cast to
 * AppExtension.
 */
const val PROPERTY_KEY_ANDROID = "android"

/**
 * Name of the project extension holding the plugin's internal values (EmbraceExtensionInternal).
 */
const val EMBRACE_EXTENSION_INTERNAL_NAME = "embrace-internal"
