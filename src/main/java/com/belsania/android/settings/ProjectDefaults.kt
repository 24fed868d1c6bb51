/*
 * Holds the default options, material, grain and edge bands that seed new input tables, and maps
 * them to and from a cloud library document. cloudItems validates the defaults, then encodes them
 * as a one-item array; projectDefaults checks the document's shape and key sets, decodes, and
 * validates again with the same rules.
 */
package com.belsania.android.settings

import com.belsania.android.data.cloud.LibraryDocument
import com.belsania.android.data.codec
import com.belsania.android.data.model.CalculationInput
import com.belsania.android.data.model.EdgeBands
import com.belsania.android.data.model.Options
import com.belsania.android.data.model.Panel
import com.belsania.android.ui.components.acceptsNumericInput
import kotlin.math.abs
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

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
        count = if (stock) "999" else "1",
        material = material,
        orientation = if (stock) stockGrain else panelGrain,
        edge = if (stock) EdgeBands() else edge,
    )

    /** 由默认值构造一份初始输入表（各 3 行空板材）。 */
    fun input(): CalculationInput = CalculationInput(
        panels = List(3) { blankPanel() },
        stockPanels = List(3) { blankPanel(stock = true) },
        options = options,
    )
}

const val PROJECT_DEFAULTS_KIND = "project-defaults"

/**
 * Both numeric strings need 1 to 64 characters, must be accepted as numeric input and must be
 * non-negative; optimizationLevel must be 5, 15 or 100.
 */
fun validDefaultOptions(value: Options): Boolean =
    listOf(value.cutThickness, value.minTrimDimension).all {
        // The abs bound rejects Infinity and NaN, since NaN fails every comparison, and a string
        // that does not parse yields null, which fails the == true check.
        it.length in 1..64 && acceptsNumericInput(it, true) &&
            it.toDoubleOrNull()?.let { number -> abs(number) <= Double.MAX_VALUE && number >= 0.0 } == true
    } &&
        value.units in 0..5 &&
        value.optimizationPriority in 0..1 &&
        value.cutOrientationPreference in 0..2 &&
        value.optimizationLevel in listOf(5, 15, 100)

/**
 * Also applied to material and edge-band names: non-blank, no leading or trailing whitespace, at
 * most 200 characters.
 */
private fun isValidProjectName(value: String): Boolean =
    value.isNotBlank() && value == value.trim() && value.length <= 200

fun validProjectDefaults(value: ProjectDefaults): Boolean =
    validDefaultOptions(value.options) &&
        isValidProjectName(value.material) &&
        value.panelGrain in 0..2 &&
        value.stockGrain in 0..2 &&
        listOf(value.edge.top, value.edge.left, value.edge.bottom, value.edge.right)
            .all { it == null || isValidProjectName(it) }

fun ProjectDefaults.cloudItems(): JsonArray {
    // Invalid defaults throw IllegalArgumentException here instead of being encoded.
    require(validProjectDefaults(this)) { "默认项目选项无效" }
    return JsonArray(listOf(codec.encodeToJsonElement(value = this)))
}

fun projectDefaults(document: LibraryDocument): ProjectDefaults {
    // With zero items this falls back to ProjectDefaults(); more than one item is an error.
    require(document.kind == PROJECT_DEFAULTS_KIND && document.items.size <= 1) { "默认项目选项响应无效" }
    val item = document.items.firstOrNull()
    val defaults = if (item == null) {
        ProjectDefaults()
    } else {
        val object_ = item.jsonObject
        // Exact key-set equality rejects both missing and extra fields, so decoding cannot fill in
        // defaults or drop unknown keys.
        require(
            object_.keys ==
                setOf("options", "material", "panelGrain", "stockGrain", "edge"),
        ) { "默认项目选项字段无效" }
        // The expected options keys come from encoding a default Options, so they follow the
        // codec's own field set.
        require(
            object_.getValue("options").jsonObject.keys ==
                codec.encodeToJsonElement(Options()).jsonObject.keys,
        ) { "默认项目参数字段无效" }
        require(
            object_.getValue("edge").jsonObject.keys == setOf("top", "left", "bottom", "right"),
        ) { "默认封边字段无效" }
        codec.decodeFromJsonElement<ProjectDefaults>(item)
    }
    // The ProjectDefaults() fallback is validated too.
    require(validProjectDefaults(defaults)) { "默认项目选项响应无效" }
    return defaults
}
