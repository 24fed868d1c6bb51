/*
 * Serializable membership status; every field but active defaults to null or zero when missing.
 */
package com.belsania.android.billing

import kotlinx.serialization.Serializable

@Serializable
data class Membership(
    val active: Boolean,
    val expiresAt: Long? = null,
    val freeCalculationsRemaining: Int = 0,
    val freeCalculationsReserved: Int = 0,
)
