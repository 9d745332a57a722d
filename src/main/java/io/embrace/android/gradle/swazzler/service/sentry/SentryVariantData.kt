/*
 * Carries a variant name with its app id and API token as a serializable value.
 */
package io.embrace.android.gradle.swazzler.service.sentry

data class SentryVariantData(
    val variantName: String,
    val appId: String,
    val apiToken: String
) : java.io.Serializable
