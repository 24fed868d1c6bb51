package com.belsania.android.results

import com.belsania.android.data.model.CalculationInput
import com.belsania.android.data.remote.STOCK_PANEL_ID_OFFSET

/**
 * A non-blank explicit material wins over the stock panel's; blank or "DEFAULT_MATERIAL" yields
 * null.
 */
fun stockMaterial(material: String?, requestStockId: Int?, input: CalculationInput): String? {
    if (!input.options.considerMaterial) return null
    // Stock request ids are offset by STOCK_PANEL_ID_OFFSET (1001) from the stock panel index.
    return (material?.trim()?.takeIf { it.isNotEmpty() }
        ?: requestStockId?.let { stock -> input.stockPanels.getOrNull(stock - STOCK_PANEL_ID_OFFSET)?.material?.trim() })
            ?.takeIf { it.isNotEmpty() && it != "DEFAULT_MATERIAL" }
}
