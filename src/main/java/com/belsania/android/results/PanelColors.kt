package com.belsania.android.results

import com.belsania.android.data.model.Mosaic
import com.belsania.android.data.model.Panel
import com.belsania.android.data.model.SavedResult
import com.belsania.android.data.model.Tile
import com.belsania.android.data.model.participatesInCalculation
import kotlin.math.abs

// Stable colour per requestObjId. 32-bit
// `abs(Int.MIN_VALUE)` overflows into a negative index; `abs` on Long avoids it,
// and the palette is never empty so the modulo cannot divide by zero.
private val panelColors =
    intArrayOf(
        0xFF004B7A.toInt(),
        0xFF8A161B.toInt(),
        0xFFB39100.toInt(),
        0xFF00533F.toInt(),
        0xFFAA5600.toInt(),
        0xFF6E3A68.toInt(),
    )

/**
 * A null id falls back to 0 and takes the first colour. For example, -7 gives abs 7 % 6 = 1, which
 * is the second colour.
 */
internal fun panelColor(requestObjId: Int?): Int =
    panelColors[(abs((requestObjId ?: 0).toLong()) % panelColors.size).toInt()]

/**
 * This blends one 8-bit channel toward 255. Opacity 0.25 on 0x7A gives 191.25 + 30.5 = 221.75,
 * truncated to 221. The clamp keeps opacities outside 0..1 within the byte range.
 */
private fun tintChannel(
    value: Int,
    opacity: Double,
    shift: Int,
): Int = ((255.0 * (1 - opacity)) + ((value ushr shift and 0xFF) * opacity)).toInt().coerceIn(0, 255)

// Mixes one panel colour with white by `1 - opacity`, fully opaque.
internal fun panelTint(
    base: Int,
    opacity: Double,
): Int =
    (0xFF shl 24) or
        (tintChannel(base, opacity, 16) shl 16) or
        (tintChannel(base, opacity, 8) shl 8) or
        tintChannel(base, opacity, 0)

// Gives each final tile without a requestObjId the 1-based index of the single
// participating input panel that matches it by label and by size in either
// orientation; no match or several matches leave it null.
internal fun coloredMosaics(result: SavedResult): List<Mosaic> =
    result.solution.mosaics.map { mosaic ->
        mosaic.copy(
            tiles =
                mosaic.tiles.map { tile ->
                    if (tile.isFinal && tile.requestObjId == null) {
                        // The index counts every input panel, including non-participating ones, so
                        // the assigned id is the position in the full input list. A tile with a
                        // null label matches only a panel whose label is empty.
                        val source =
                            result.input.panels.withIndex().singleOrNull { (_, panel) ->
                                val width = panel.width.toDoubleOrNull()
                                val height = panel.height.toDoubleOrNull()
                                panel.participatesInCalculation() &&
                                    panel.label == (tile.label ?: "") &&
                                    ((width == tile.width && height == tile.height) ||
                                        (width == tile.height && height == tile.width))
                            }
                        // The id is stored 1-based, so the first input panel gets 1, not 0.
                        tile.copy(requestObjId = source?.let { it.index + 1 })
                    } else {
                        tile
                    }
                },
        )
    }
