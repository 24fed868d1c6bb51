/*
 * Holds a serialized result of mosaics, panel lists, optional totals and an edge-band map; every
 * property has a default, so decoded input that lacks a key gets an empty collection or null.
 */
package com.belsania.android.data.model

import kotlinx.serialization.Serializable

/**
 * usable does not check panels, so a Solution whose only non-empty list is panels reports false.
 */
@Serializable
data class Solution(
    val mosaics:           List<Mosaic>     = emptyList(),
    val noFitPanels:       List<FinalPanel> = emptyList(),
    val panels:            List<FinalPanel> = emptyList(),
    val usedStockPanels:   List<FinalPanel> = emptyList(),
    val totalNbrCuts:      Int?    = null,
    val totalUsedAreaRatio: Double? = null,
    val totalWastedArea:   Double? = null,
    val totalUsedArea:     Double? = null,
    val totalCutLength:    Double? = null,
    val edgeBands:         Map<String, Double> = emptyMap()
) {
    /** True if there's something to display. */
    val usable: Boolean get() =
        mosaics.isNotEmpty() || usedStockPanels.isNotEmpty() || noFitPanels.isNotEmpty()
}
