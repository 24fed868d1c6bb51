package com.belsania.android.billing

import kotlinx.serialization.Serializable

/** 待完成的购买。 */
@Serializable
data class PendingPurchase(
    val requestId: String,
    val plan: String,
    val orderId: String? = null,
)
