package com.belsania.android.data.model

import kotlinx.serialization.Serializable

/**
 * Рассчитанное решение [solution] вместе с исходным вводом [input] и его версией
 * [inputVersion] на момент расчёта.
 */
@Serializable
data class SavedResult(
    val inputVersion: Long,
    val input: CalculationInput,
    val solution: Solution,
    val taskId: String? = null,
)
