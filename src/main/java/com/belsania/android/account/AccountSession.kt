package com.belsania.android.account

import kotlinx.serialization.Serializable

/**
 * A signed-in session as the login reply gives it; userId is a UUID.
 */
@Serializable
data class AccountSession(
    val userId: String,
    val token: String,
    val expiresIn: Long,
)
