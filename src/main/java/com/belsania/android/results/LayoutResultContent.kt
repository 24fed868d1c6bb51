/*
 * Renders one layout's result card: a header with its number and group badge, a column of labelled
 * report rows computed from the mosaic, then the drawn layout. Of the mutable states passed in,
 * only rotated is read here; all are forwarded to MosaicItem, so toggles made there and this card
 * share the same state. Rotation swaps the drawing's axes, while the report keeps showing height
 * before width.
 */
package com.belsania.android.results

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.belsania.android.data.model.LayoutGroup
import com.belsania.android.data.model.Mosaic
import com.belsania.android.data.model.SavedResult

/** The per-layout card content: header, report rows and the layout details below them. */
@Composable
internal fun LayoutResultContent(
    mosaic: Mosaic,
    result: SavedResult,
    unit: Int,
    index: Int,
    group: LayoutGroup,
    edgeColors: Map<String, Int>,
    rotated: MutableState<Boolean>,
    detail: MutableState<Int?>,
    labelSize: MutableFloatState,
    colors: MutableState<Boolean>,
    dimensions: MutableState<Boolean>,
    order: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // index is zero-based, so the first layout is shown as number 1.
            Text("排样方案 ${index + 1}", style = MaterialTheme.typography.titleLarge)
            Surface(
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.primaryContainer,
                contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
            ) {
                GroupCountText(group)
            }
        }

        // Report: stock size and label, then usage figures.
        val (w, h) = mosaicBounds(mosaic)
        // Blank or null stock labels are trimmed and then filtered out, so a missing label leaves
        // only the dimensions, with no trailing " - ".
        val size = listOf(
            "${number(h)} × ${number(w)}",
            mosaic.stockLabel.orEmpty().trim(),
        ).filter { it.isNotEmpty() }.joinToString(" - ")
        ReportRow("板材", size)
        // The material row appears only when stockMaterial returns a non-null value.
        stockMaterial(mosaic.material, mosaic.requestStockId, result.input)?.let {
            ReportRow("材料", it)
        }
        ReportRow("使用面积", "${area(mosaic.usedArea, unit)} / ${ratio(mosaic.usedAreaRatio)}")
        // The waste ratio is the complement of the used ratio, so 0.82 used gives 0.18. A null
        // used ratio passes null through to ratio.
        ReportRow("余料面积", "${area(mosaic.wastedArea, unit)} / ${ratio(mosaic.usedAreaRatio?.let { 1 - it })}")
        ReportRow("裁切次数", "${mosaic.cuts.size}")
        ReportRow("裁切长度", length(mosaic.cutLength, unit))
        // When nbrFinalPanels is null, the count falls back to the tiles flagged isFinal.
        ReportRow("部件", "${mosaic.nbrFinalPanels ?: mosaic.tiles.count { it.isFinal }}")
        // Shows a dash when the wasted panel count is unknown.
        ReportRow("余料数", mosaic.nbrWastedPanels?.toString() ?: "—")
        // One "封边 <code>" row per edge band code, sorted by code.
        mosaic.edgeBands.toSortedMap().forEach { (code, length) ->
            ReportRow("封边 $code", length(length, unit), Color(edgeColors[code] ?: edgeBandPalette.first()))
        }

        // Reading rotated.value during composition makes this card recompose when the rotation
        // toggles.
        val swap = rotated.value
        // For example, w=1220 and h=2440 with rotation on give a drawing 2440 wide and 1220 tall.
        val widthMm = if (swap) h else w
        val heightMm = if (swap) w else h
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
            MosaicItem(
                displayWidth = widthMm,
                displayHeight = heightMm,
                mosaic = mosaic,
                result = result,
                index = index,
                detail = detail,
                edgeColors = edgeColors,
                rotated = rotated,
                labelSize = labelSize,
                colors = colors,
                dimensions = dimensions,
                order = order,
            )
        }
    }
}
