package com.belsania.android.results

import com.belsania.android.data.model.CalculationInput

/**
 * A non-blank explicit material wins over the stock panel's; blank or "DEFAULT_MATERIAL" yields
 * null.
 */
fun stockMaterial(material: String?, requestStockId: Int?, input: CalculationInput): String? {
    if (!input.options.considerMaterial) return null
    // Stock request ids are offset by 1001 from the stock panel index.
    return (material?.trim()?.takeIf { it.isNotEmpty() }
        ?: requestStockId?.let { stock -> input.stockPanels.getOrNull(stock - 1001)?.material?.trim() })
            ?.takeIf { it.isNotEmpty() && it != "DEFAULT_MATERIAL" }
}
