/*
 * Adds two row buttons for batch selection: one toggles between every batchRows id and none, and
 * the other ends batch mode through projectEditorFinishBatch.
 */
package com.belsania.android.projects

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belsania.android.data.model.Panel

@Composable
fun RowScope.ProjectEditorBatchActions(
    selection: Set<String>,
    batchRows: List<Panel>,
    selectedIds: MutableState<List<String>>,
    batchStock: MutableState<Boolean?>
) {
        // Only sizes are compared: with three rows and three selected ids, a tap empties the list,
        // and otherwise every row id is selected.
        TextButton(onClick = {
            selectedIds.value = if (selection.size == batchRows.size) emptyList() else batchRows.map { it.id }
        }, enabled = batchRows.isNotEmpty()) {
            Text(if (batchRows.isNotEmpty() && selection.size == batchRows.size) "取消全选" else "全选")
        }
        TextButton(onClick = {
            projectEditorFinishBatch(batchStock, selectedIds)
        }) { Text("完成") }
}
