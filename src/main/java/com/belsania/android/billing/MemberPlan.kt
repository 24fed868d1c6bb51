/*
 * Serializable membership plan record; purchasable defaults to false when absent from decoded
 * data.
 */
package com.belsania.android.billing

import kotlinx.serialization.Serializable

@Serializable
data class MemberPlan(
    val id: String,
    val title: String,
    val priceFen: Long,
    val months: Int,
    val purchasable: Boolean = false,
)
