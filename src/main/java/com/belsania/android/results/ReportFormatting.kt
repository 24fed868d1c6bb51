/*
 * Formats mosaic measurements for display: tile-extent bounds, numbers with at most two decimals,
 * clamped percentages, and area or length with a suffix picked by an integer unit code; null shows
 * a dash.
 */
package com.belsania.android.results

import com.belsania.android.data.model.Mosaic
import java.text.DecimalFormat

fun mosaicBounds(m: Mosaic): Pair<Double, Double> {
    // Any non-finite or negative tile value yields 0 to 0, as does an empty tile list.
    if (m.tiles.any { !it.x.isFinite() || !it.y.isFinite() || !it.width.isFinite() || !it.height.isFinite() || it.width < 0 || it.height < 0 }) return 0.0 to 0.0
    val width = m.tiles.maxOfOrNull { it.x + it.width } ?: 0.0
    val length = m.tiles.maxOfOrNull { it.y + it.height } ?: 0.0
    return width to length
}

fun number(value: Double): String {
    return DecimalFormat("0.##").format(value)
}

fun ratio(value: Double?): String {
    return value?.let { "${number(it.coerceIn(0.0, 1.0) * 100)}%" } ?: "—"
}

fun area(value: Double?, units: Int): String {
    if (value == null) return "—"
    // Only codes 3 to 5 rescale, so 2,500,000 with code 3 gives "2.5 m²".
    val divider = when (units) { 3 -> 1_000_000.0; 4 -> 10_000.0; 5 -> 144.0; else -> 1.0 }
    val suffix = when (units) { 0 -> "mm²"; 1 -> "cm²"; 2 -> "in²"; 3, 4 -> "m²"; else -> "ft²" }
    return "${number(value / divider)} $suffix"
}

fun length(value: Double?, units: Int): String {
    if (value == null) return "—"
    val suffix = when (units) { 0, 3 -> "mm"; 1, 4 -> "cm"; else -> "in" }
    return "${number(value)} $suffix"
}
