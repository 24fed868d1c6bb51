/*
 * Builds a padded column reporting one solution. It lists the used stock sheets, the used and
 * wasted area with their ratios, edge banding per thickness, cut count and length, kerf, the
 * number of layout groups and the optimisation priority. Measurements go through area and length
 * with the given unit. Each value is one ReportRow, and rows are separated by dividers.
 */
package com.belsania.android.results

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.belsania.android.data.model.FinalPanel
import com.belsania.android.data.model.LayoutGroup
import com.belsania.android.data.model.SavedResult
import com.belsania.android.data.model.Solution

@Composable
internal fun SolutionSummary(solution: Solution, result: SavedResult, unit: Int, groups: List<LayoutGroup>, edgeColors: Map<String, Int>) {
    Column(modifier = Modifier.padding(16.dp), Arrangement.Top, Alignment.Start) {
        // Formats a stock entry as height×width ×count. The trimmed label and the material follow,
        // joined by " - " after a backslash, and this suffix is dropped when both are empty.
        fun stockText(stock: FinalPanel) =
            "${number(stock.height)}×${number(stock.width)} ×${stock.count}" +
                listOf(
                    stock.label.orEmpty().trim(),
                    stockMaterial(stock.material, stock.requestObjId, result.input).orEmpty(),
                ).filter { it.isNotEmpty() }
                    .joinToString(" - ")
                    .let { if (it.isEmpty()) "" else " \\ $it" }
        val used = solution.usedStockPanels.joinToString("\n", transform = ::stockText)
        // With no used panels the join is empty, so a dash is shown instead.
        ReportRow("已用板材", used.ifBlank { "—" })
        HorizontalDivider()
        ReportRow("使用总面积", "${area(solution.totalUsedArea, unit)} / ${ratio(solution.totalUsedAreaRatio)}")
        HorizontalDivider()
        // The waste ratio is one minus the used ratio, so 0.82 used shows as 0.18. A null used
        // ratio is passed on as null.
        ReportRow("余料总面积", "${area(solution.totalWastedArea, unit)} / ${ratio(solution.totalUsedAreaRatio?.let { 1 - it })}")
        // Sorting by the thickness key keeps the band rows in a stable order.
        solution.edgeBands.toSortedMap().forEach { (thickness, bandLength) ->
            HorizontalDivider()
            // A thickness with no entry in edgeColors falls back to the first palette colour.
            ReportRow("封边 $thickness", length(bandLength, unit), Color(edgeColors[thickness] ?: edgeBandPalette.first()))
        }
        HorizontalDivider()
        ReportRow("裁切总数", solution.totalNbrCuts?.toString() ?: "—")
        HorizontalDivider()
        ReportRow("裁切总长", length(solution.totalCutLength, unit))
        HorizontalDivider()
        ReportRow("锯缝厚度", result.input.options.cutThickness)
        HorizontalDivider()
        ReportRow("排样数", groups.size.toString())
        HorizontalDivider()
        // Only priority 0 reads as least waste area, and every other value reads as fewest cuts.
        ReportRow("优化优先级", if (result.input.options.optimizationPriority == 0) "最少余料面积" else "最少裁切次数")
    }
}
