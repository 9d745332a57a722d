@file:JvmName("EmbraceDependencyMetadataKt")

package io.embrace.android.gradle.swazzler.plugin.dependency

/**
 * These coordinates name the third-party modules whose metadata rules add the matching embrace
 * integration.
 */
internal const val FCM_GROUP_ID: String = "com.google.firebase"
internal const val FCM_ARTIFACT_ID: String = "firebase-messaging"

internal const val OKHTTP3_GROUP_ID: String = "com.squareup.okhttp3"
internal const val OKHTTP3_ARTIFACT_ID: String = "okhttp"

internal const val COMPOSE_GROUP_ID: String = "androidx.compose.ui"
internal const val COMPOSE_ARTIFACT_ID: String = "ui"
