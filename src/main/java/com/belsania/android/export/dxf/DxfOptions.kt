/*
 * Serializable DXF export settings, defaulting to part-locations mode with every include flag
 * switched on.
 */
package com.belsania.android.export.dxf

import kotlinx.serialization.Serializable

@Serializable
data class DxfOptions(
    val mode: DxfMode = DxfMode.PART_LOCATIONS,
    val includePartIDs: Boolean = true,
    val includeCutNumbers: Boolean = true,
    val includeStockPanel: Boolean = true,
)
