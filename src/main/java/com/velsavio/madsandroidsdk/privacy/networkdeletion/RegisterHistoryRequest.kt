package com.velsavio.madsandroidsdk.privacy.networkdeletion

import kotlinx.serialization.Serializable

/**
 * Body of POST /v1/network/history: the networks that got the user's data, so that a later
 * deletion request can reach them.
 */
@Serializable
data class RegisterHistoryRequest(
    val madsKey: String,
    val userId: String,
    val networks: List<String>
)
