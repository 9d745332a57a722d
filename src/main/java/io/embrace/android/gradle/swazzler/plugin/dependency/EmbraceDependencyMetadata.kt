package io.embrace.android.gradle.swazzler.plugin.dependency

/**
 * Coordinates of the embrace artifacts the plugin installs. Only the sealed class lives in this
 * file: EmbraceDependencyMetadataKt.kt owns the file facade of that name.
 */
sealed class EmbraceDependencyMetadata(
    val group: String,
    val artefact: String,
    val version: String
) {
    fun gradleShortNomenclature(): String = "$group:$artefact:$version"

    class Core(version: String = "0.9.0") : EmbraceDependencyMetadata("io.embrace", "embrace-android-sdk", version)

    class Fcm(version: String) : EmbraceDependencyMetadata("io.embrace", "embrace-android-fcm", version)

    class OkHttp(version: String) : EmbraceDependencyMetadata("io.embrace", "embrace-android-okhttp3", version)

    class JetpackCompose(version: String) : EmbraceDependencyMetadata("io.embrace", "embrace-android-compose", version)
}
