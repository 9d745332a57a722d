package io.embrace.android.gradle.swazzler.network

/**
 * Contains all the required parameters to define a POST request
 */
data class PostJsonParams(val endpoint: EmbraceEndpoint,
                          val appId: String? = null,
                          val apiToken: String? = null,
                          val body: String)
