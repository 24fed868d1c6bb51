package com.belsania.android.settings

import com.belsania.android.data.model.CalculationInput
import com.belsania.android.data.model.EdgeBands
import com.belsania.android.data.model.Options
import com.belsania.android.data.model.Panel
import kotlinx.serialization.Serializable

/** 默认选项/材料/纹理/封边，用于构造初始输入表。 */
@Serializable data class ProjectDefaults(
    val options: Options = Options(),
    val material: String = "DEFAULT_MATERIAL",
    val panelGrain: Int = 0,
    val stockGrain: Int = 0,
    val edge: EdgeBands = EdgeBands(),
) {

    /** 由默认值构造一行空板材。 */
    fun blankPanel(stock: Boolean = false): Panel = Panel(
        qty = if (stock) "999" else "1",
        material = material,
        grain = if (stock) stockGrain else panelGrain,
        edge = if (stock) EdgeBands() else edge,
    )

    /** 由默认值构造一份初始输入表（各 3 行空板材）。 */
    fun input(): CalculationInput = CalculationInput(
        panels = List(3) { blankPanel() },
        stocks = List(3) { blankPanel(stock = true) },
        options = options,
    )
}
