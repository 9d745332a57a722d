/*
 * Maven coordinates of each embrace artifact the plugin adds, and the third-party coordinates that
 * trigger each integration.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

/**
 * Coordinates of the embrace artifacts the plugin installs.
 */
sealed class EmbraceDependencyMetadata(
    val group: String,
    val artefact: String,
    val version: String
) {
    /**
     * Gives the group:artifact:version string Gradle accepts; Core() gives
     * "io.embrace:embrace-android-sdk:0.9.0".
     */
    fun gradleShortNomenclature(): String = "$group:$artefact:$version"

    /**
     * Only Core has a default version; the integrations are always built with an explicit one,
     * which the installer takes from the core.
     */
    class Core(version: String = "0.9.0") : EmbraceDependencyMetadata("io.embrace", "embrace-android-sdk", version)

    class Fcm(version: String) : EmbraceDependencyMetadata("io.embrace", "embrace-android-fcm", version)

    class OkHttp(version: String) : EmbraceDependencyMetadata("io.embrace", "embrace-android-okhttp3", version)

    class JetpackCompose(version: String) : EmbraceDependencyMetadata("io.embrace", "embrace-android-compose", version)
}

/**
 * These coordinates name the third-party modules whose metadata rules add the matching embrace
 * integration.
 */
internal const val FCM_GROUP_ID: String = "com.google.firebase"
internal const val FCM_ARTIFACT_ID: String = "firebase-messaging"

internal const val OKHTTP3_GROUP_ID: String = "com.squareup.okhttp3"
internal const val OKHTTP3_ARTIFACT_ID: String = "okhttp"

/**
 * The compose integration is keyed on the ui module of the compose ui group.
 */
internal const val COMPOSE_GROUP_ID: String = "androidx.compose.ui"
internal const val COMPOSE_ARTIFACT_ID: String = "ui"
