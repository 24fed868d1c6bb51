package com.belsania.android.account

import kotlinx.serialization.Serializable

/**
 * Internal, so only code in this module can build or serialize it.
 */
@Serializable
internal data class LoginRequest(
    val challengeId: String,
    val authorizationCode: String,
)
