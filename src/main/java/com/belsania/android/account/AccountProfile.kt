package com.belsania.android.account

import kotlinx.serialization.Serializable

/** The signed-in user's profile from GET /v1/me; a blank nickname shows as a generic name. */
@Serializable
data class AccountProfile(
    val userId: String,
    val nickname: String = "",
    val avatarUrl: String = "",
) {
    val displayName: String get() = nickname.ifBlank { "支付宝用户" }
}
