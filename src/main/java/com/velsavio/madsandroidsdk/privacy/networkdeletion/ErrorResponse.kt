package com.velsavio.madsandroidsdk.privacy.networkdeletion

import kotlinx.serialization.Serializable

/**
 * Error response
 */
@Serializable
data class ErrorResponse(
    val error: String,
    val details: String? = null
)
