/*
 * Serializable payment order record; terminal is true only for PAID, CLOSED or REFUNDED status, so
 * any other status counts as open.
 */
package com.belsania.android.billing

import kotlinx.serialization.Serializable

/**
 * paidAt and tradeId default to null, so decoding accepts input that omits them.
 */
@Serializable
data class PaymentOrder(
    val id: String,
    val ownerId: String,
    val requestId: String,
    val plan: String,
    val months: Int,
    val priceFen: Long,
    val status: String,
    val createdAt: Long,
    val paidAt: Long? = null,
    val tradeId: String? = null,
) {
    /** 终态（已到账 / 关闭 / 退款）。 */
    val terminal: Boolean get() = status in setOf("PAID", "CLOSED", "REFUNDED")
}
