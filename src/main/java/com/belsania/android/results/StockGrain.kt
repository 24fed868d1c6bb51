/*
 * Finds a mosaic's stock grain from the requested stock panel, falling back to the mosaic's tiles.
 */
package com.belsania.android.results

import com.belsania.android.data.model.CalculationInput
import com.belsania.android.data.model.Mosaic
import com.belsania.android.data.remote.STOCK_PANEL_ID_OFFSET

/** 返回库存原料的纹理方向：仅 1 或 2 有效，其余情况返回 0。 */
fun stockGrain(mosaic: Mosaic, input: CalculationInput): Int {
    // Grain is always 0 when orientation is not considered.
    if (!input.options.considerOrientation) return 0
    val stockId = mosaic.requestStockId
    val fallback = if (stockId != null) {
        mosaic.tiles.firstOrNull { it.requestObjId == stockId } ?: mosaic.tiles.firstOrNull()
    } else {
        mosaic.tiles.firstOrNull()
    }
    val grain = if (stockId != null) {
        // Subtracting STOCK_PANEL_ID_OFFSET turns the id into a stockPanels index. An out-of-range
        // index, or a null orientation, falls back to a tile's orientation.
        input.stockPanels.getOrNull(stockId - STOCK_PANEL_ID_OFFSET)?.orientation ?: fallback?.orientation ?: 0
    } else {
        fallback?.orientation ?: 0
    }
    return grain.takeIf { it == 1 || it == 2 } ?: 0
}
