/*
 * Serializable record of one mosaic: its tiles plus optional cuts, stock, area, count and
 * edge-band data.
 */
package com.belsania.android.data.model

import kotlinx.serialization.Serializable

/**
 * On decoding, only tiles is required; any other missing key takes its default of null or an empty
 * collection.
 */
@Serializable
data class Mosaic(
    val tiles: List<Tile>,
    val cuts: List<Cut> = emptyList(),
    val stockLabel: String? = null,
    val material: String? = null,
    val usedArea: Double? = null,
    val usedAreaRatio: Double? = null,
    val wastedArea: Double? = null,
    val cutLength: Double? = null,
    val nbrFinalPanels: Int? = null,
    val nbrWastedPanels: Int? = null,
    val requestStockId: Int? = null,
    val edgeBands: Map<String, Double> = emptyMap(),
    val panels: List<FinalPanel> = emptyList(),
)
