package com.belsania.android.account

import kotlinx.serialization.Serializable

/**
 * Private, so only code in this file can build or serialize it.
 */
@Serializable
internal data class LoginRequest(
    val challengeId: String,
    val authorizationCode: String,
)
