/*
 * Serializable input for a calculation: panels, stock panels and options, all defaulting when
 * absent.
 */
package com.belsania.android.data.model

import kotlinx.serialization.Serializable

/**
 * Missing JSON fields decode to empty lists and a default Options().
 */
@Serializable
data class CalculationInput(
    val panels: List<Panel> = emptyList(),
    val stockPanels: List<Panel> = emptyList(),
    val options: Options = Options()
)
