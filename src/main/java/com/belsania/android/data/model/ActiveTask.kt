/*
 * Serializable calculation input tagged with id and version, unaccepted by default.
 */
package com.belsania.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ActiveTask(
    val id: String,
    val inputVersion: Long,
    val input: CalculationInput,
    val accepted: Boolean = false,
)
