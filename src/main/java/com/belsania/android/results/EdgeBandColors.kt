/*
 * Gives each edge band name a display color. Names are gathered from panels, the solution, its
 * mosaics and their tiles' edges, then colors are taken from a fixed palette in sorted name order.
 */
package com.belsania.android.results

import com.belsania.android.data.model.Panel
import com.belsania.android.data.model.Solution

val edgeBandPalette = listOf(
    0xFF0000AA.toInt(),
    0xFFAA0000.toInt(),
    0xFF007700.toInt(),
    0xFFAA00AA.toInt(),
    0xFF0077AA.toInt(),
    0xFFAA7700.toInt(),
)

fun edgeBandColors(solution: Solution, panels: List<Panel> = emptyList()): Map<String, Int> {
    val panelValues = panels.flatMap { panel ->
        panel.edge.normalized().names()
    }
    val keys = panelValues +
        solution.edgeBands.keys +
        solution.mosaics.flatMap { mosaic ->
            mosaic.edgeBands.keys + mosaic.tiles.flatMap { tile ->
                tile.edge?.let { listOfNotNull(it.top, it.left, it.bottom, it.right) } ?: emptyList()
            }
        }
    // Sorting makes each color independent of where a name was found. After six names the palette
    // wraps, so the seventh name reuses the first color.
    return keys.filter { it.isNotBlank() }
        .distinct()
        .sorted()
        .mapIndexed { index, name -> name to edgeBandPalette[index % edgeBandPalette.size] }
        .toMap()
}
