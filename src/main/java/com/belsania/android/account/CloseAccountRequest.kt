package com.belsania.android.account

import kotlinx.serialization.Serializable

/**
 * 注销账号时要带上的确认。
 * confirmation 默认 "注销";waiveMembership 默认 true。
 */
@Serializable
internal data class CloseAccountRequest(
    val challengeId: String,
    val authorizationCode: String,
    val confirmation: String = "\u6ce8\u9500",
    val waiveMembership: Boolean = true,
)
