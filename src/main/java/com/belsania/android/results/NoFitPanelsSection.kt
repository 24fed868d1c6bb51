/*
 * Shows the parts the calculation could not place: a heading, then a card with one row per panel.
 * Each row has a single-line headline with size, count, a title and an optional material, and a
 * supporting line with the reason text that noFitReason picks from the panel's reasonCode.
 */
package com.belsania.android.results

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.belsania.android.data.model.CalculationInput
import com.belsania.android.data.model.FinalPanel

/**
 * Any null or unrecognised code falls through to the generic fallback text, so every panel gets a
 * message.
 */
fun noFitReason(code: String?): String =
    when (code) {
        "GRAIN_DIRECTION_RESTRICTED" -> "按当前纹理方向，部件无法放入可用板材"
        "PART_TOO_LARGE" -> "部件尺寸超过可用板材"
        "NO_MATCHING_MATERIAL" -> "没有材料匹配的可用板材"
        "NOT_PLACED" -> "当前方案未能排入此部件"
        else -> "未记录原因"
    }

/**
 * A null reasonCode is drawn in onSurfaceVariant. Any non-null code, even an unknown one, is drawn
 * in the error colour.
 */
@Composable
internal fun NoFitPanelsSection(
    panels: List<FinalPanel>,
    input: CalculationInput,
) {
    Text("未排入部件", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleMedium)
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Column {
            // A blank or whitespace-only label falls back to "#" plus id, then requestObjId, then
            // the 1-based position. For example, a third row with none of these shows "#3".
            panels.forEachIndexed { index, panel ->
                val title =
                    panel.label?.trim()?.takeIf { it.isNotEmpty() }
                        ?: "#${panel.id ?: panel.requestObjId ?: index + 1}"
                // A null result leaves the " · material" suffix off the headline.
                val material = noFitMaterial(panel, input)
                ListItem(
                    headlineContent = {
                        Text(
                            "${number(panel.height)} × ${length(panel.width, input.options.units)} · ×${panel.count} · $title${material?.let { " · $it" }.orEmpty()}",
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                    supportingContent = {
                        Text(
                            noFitReason(panel.reasonCode),
                            color = if (panel.reasonCode == null) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    },
                    colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
                )
                // Dividers go only between rows. An empty list still renders the heading and an
                // empty card.
                if (index < panels.lastIndex) {
                    HorizontalDivider(Modifier.padding(horizontal = 16.dp))
                }
            }
        }
    }
}
