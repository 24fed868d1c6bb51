package com.belsania.android.account

import kotlinx.serialization.Serializable

/**
 * 登录挑战:挑战 id、授权信息和过期时间。
 */
@Serializable
data class LoginChallenge(
    val challengeId: String,
    val authorizationInfo: String,
    val expiresAt: Long,
)
