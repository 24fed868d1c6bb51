package com.belsania.android.data.model

import kotlinx.serialization.Serializable

/**
 * A calculated [solution] together with the [input] it was calculated from and that input's
 * [inputVersion] at the time.
 */
@Serializable
data class SavedResult(
    val inputVersion: Long,
    val input: CalculationInput,
    val solution: Solution,
    val taskId: String? = null,
)
