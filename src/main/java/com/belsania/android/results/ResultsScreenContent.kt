/*
 * Builds the results screen: a vertically scrolling column with an overall summary, a section for
 * panels that did not fit, and one card per layout group, plus a separate row of print and display
 * controls. Both composables work on caller-owned state holders rather than local state, so a
 * change made in PrintControls recomposes any LayoutResultContent that reads the same holder
 * instance. ResultsScreenContent takes its data when it is constructed and is then called like a
 * composable with the outer padding.
 */
package com.belsania.android.results

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belsania.android.data.model.LayoutGroup
import com.belsania.android.data.model.SavedResult
import com.belsania.android.data.model.Solution

/**
 * Edits the caller's holders in place, so every reader of the same holder sees the change.
 */
@Composable
internal fun PrintControls(
    labelSize: MutableFloatState,
    colors: MutableState<Boolean>,
    dimensions: MutableState<Boolean>,
    order: MutableState<Boolean>,
    rotated: MutableState<Boolean>,
) {
    // The horizontal scroll keeps every control reachable on narrow screens. The navigation-bar
    // padding keeps the row above the system bar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decreases the label size in steps of 2 with a floor of 8. For example, 9 minus 2 is 7,
        // which is raised to 8.
        TextButton({ labelSize.floatValue = (labelSize.floatValue - 2f).coerceAtLeast(8f) }) { Text("−") }
        // Increases the label size in steps of 2 with a cap of 28. For example, 27 plus 2 is 29,
        // which is clamped to 28. Starting from the reset value of 12, the steps land exactly on 8
        // and 28.
        TextButton({ labelSize.floatValue = (labelSize.floatValue + 2f).coerceAtMost(28f) }) { Text("+") }
        // Each chip shows its flag as its selected state and flips the flag on click.
        FilterChip(
            selected = colors.value,
            onClick = { colors.value = !colors.value },
            label = { Text("Kolory") },
        )
        FilterChip(
            selected = dimensions.value,
            onClick = { dimensions.value = !dimensions.value },
            label = { Text("W×H") },
        )
        FilterChip(
            selected = order.value,
            onClick = { order.value = !order.value },
            label = { Text("Partia") },
        )
        // This is a plain button, so it does not show whether rotation is on.
        TextButton({ rotated.value = !rotated.value }) { Text("Obrót") }
        // Restore the default display options
        TextButton({
            // After a reset, colors and dimensions are on, order and rotation are off, and the
            // label size is 12.
            colors.value = true
            dimensions.value = true
            order.value = false
            rotated.value = false
            labelSize.floatValue = 12f
        }) { Text("Reset") }
    }
}

/**
 * Pairs read-only result data with mutable display state shared with its child composables.
 */
internal class ResultsScreenContent(
    private val historical: Boolean,
    private val solution: Solution,
    private val result: SavedResult,
    private val groups: List<LayoutGroup>,
    private val unit: Int,
    private val edgeColors: Map<String, Int>,
    private val rotated: MutableState<Boolean>,
    private val detail: MutableState<Int?>,
    private val labelSize: MutableFloatState,
    private val colors: MutableState<Boolean>,
    private val dimensions: MutableState<Boolean>,
    private val order: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The outer padding is applied before the scroll modifier, so the scrolling area stays
        // inside the insets. The 16dp padding comes after it, so that padding scrolls with the
        // content.
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
                        // Results marked as historical show a warning in the error color at the
                        // top.
                        if (historical) Text(
                            "历史结果：输入已修改，请重新计算。",
                            color = MaterialTheme.colorScheme.error
                        )
                        Text("总体统计", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Card(colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surfaceContainerLow)) {
                            SolutionSummary(solution, result, unit, groups, edgeColors)
                        }
                        // This section is drawn only when at least one panel could not be placed.
                        if (solution.noFitPanels.isNotEmpty()) NoFitPanelsSection(solution.noFitPanels, result.input)
                        Text("板材统计", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // Each group gets its own card. Its index and the shared display state are
                        // passed into LayoutResultContent.
                        groups.forEachIndexed { groupIndex, group ->
                            val mosaic = group.mosaic
                            Card(colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surfaceContainerLow)) {
                                LayoutResultContent(
                                    mosaic,
                                    result,
                                    unit,
                                    groupIndex,
                                    group,
                                    edgeColors,
                                    rotated,
                                    detail,
                                    labelSize,
                                    colors,
                                    dimensions,
                                    order,
                                )
                            }
                        }
                        // Any error message appears at the end of the scrolled content, and only
                        // while the holder is non-null.
                        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
