/*
 * Serializable record carrying a purchase's request id and plan string.
 */
package com.belsania.android.billing

import kotlinx.serialization.Serializable

@Serializable
internal data class PurchaseRequest(
    val requestId: String,
    val plan: String,
)
