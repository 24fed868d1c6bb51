/*
 * Turns a calculation input that has passed validation into the wire request. Required panels and
 * stock panels each become rows numbered from their own starting id. The options are copied into
 * the configuration block. Material and orientation fall back to defaults when the matching option
 * is off, and edge data is sent only for rows built from id 1.
 */
package com.belsania.android.data.remote

import com.belsania.android.data.model.CalculationInput
import com.belsania.android.data.model.Panel
import com.belsania.android.data.model.participatesInCalculation
import com.belsania.android.data.model.validateInput

/** 构造线协议请求；输入须先通过 `validateInput` 校验，否则抛出异常。 */
fun calculationRequest(input: CalculationInput, clientId: String): ApiRequest {
    require(validateInput(input).isEmpty())

    // Ids come from each panel's position in the full list, so skipped panels leave gaps: if only
    // the panels at indices 0 and 2 participate, they become ids 1 and 3.
    fun rows(panels: List<Panel>, firstId: Int): List<ApiPanel> = panels.mapIndexedNotNull { index, panel ->
        if (!panel.participatesInCalculation()) return@mapIndexedNotNull null
        ApiPanel(
            firstId + index, panel.width, panel.height, panel.count.toInt(),
            material = if (input.options.considerMaterial) panel.material.ifBlank { "DEFAULT_MATERIAL" } else "DEFAULT_MATERIAL",
            orientation = if (input.options.considerOrientation) panel.orientation else 0,
            label = panel.label,
            edge = if (firstId == 1) panel.edge.submitted(input.options.considerEdgeBanding) else null,
        )
    }

    val options = input.options
    return ApiRequest(
        panels = rows(input.panels, 1),
        stockPanels = rows(input.stockPanels, STOCK_PANEL_ID_OFFSET),
        configuration = ApiConfiguration(
            options.cutThickness,
            options.minTrimDimension,
            options.optimizationPriority,
            options.cutOrientationPreference,
            options.considerOrientation,
            options.useSingleStockUnit,
            options.units,
        ),
        clientInfo = ClientInfo(clientId),
    )
}
