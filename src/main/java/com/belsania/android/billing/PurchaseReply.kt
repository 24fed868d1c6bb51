/*
 * Serializable result of create: the order plus a paymentOrder string.
 */
package com.belsania.android.billing

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseReply(val order: PaymentOrder, val paymentOrder: String)
