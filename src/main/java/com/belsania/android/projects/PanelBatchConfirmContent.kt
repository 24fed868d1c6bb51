/*
 * Confirm button of the batch delete dialog, which deletes the selected rows through applyBatch
 * and then closes the dialog.
 */
package com.belsania.android.projects

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belsania.android.data.model.Panel
import com.belsania.android.data.model.Project

/**
 * deletingState is the flag that shows the dialog, and dismiss runs after it is cleared.
 */
@Composable
internal fun PanelBatchConfirmContent(
    enabled: Boolean,
    selected: Set<String>,
    rows: List<Panel>,
    change: (Project) -> Unit,
    project: Project,
    stock: Boolean,
    onApplied: (String) -> Unit,
    title: String,
    dismiss: () -> Unit,
    deletingState: MutableState<Boolean>
) {
    // applyBatch makes no edit when batch is off or nothing is selected, but the dialog still
    // closes.
    TextButton(onClick = {
        applyBatch(enabled, selected, rows, change, project, stock, onApplied, title, PanelBatchAction.DELETE)
        deletingState.value = false
        dismiss()
    }) { Text("删除") }
}
