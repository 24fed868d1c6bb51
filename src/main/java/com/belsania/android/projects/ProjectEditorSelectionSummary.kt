/*
 * One-line batch header with the selected count; the first label shows only when batchStock is
 * true, and both false and null get the second.
 */
package com.belsania.android.projects

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow

@Composable
fun ProjectEditorSelectionSummary(
    selection: Set<String>,
    batchStock: MutableState<Boolean?>
) {
    Text("${if (batchStock.value == true) "板材" else "部件"} · 已选 ${selection.size} 项", maxLines = 1, overflow = TextOverflow.Ellipsis)
}
