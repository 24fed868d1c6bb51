package com.belsania.android.projects

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.belsania.android.data.model.Panel
import com.belsania.android.data.model.Project
import com.belsania.android.library.MaterialLibrary

/**
 * The batch toolbar of a table: the row of actions, the material picker and the delete
 * confirmation, over the selected rows.
 */
@Composable
internal fun PanelBatchToolbar(
    enabled: Boolean,
    selected: Set<String>,
    rows: List<Panel>,
    change: (Project) -> Unit,
    project: Project,
    stock: Boolean,
    onApplied: (String) -> Unit,
    title: String,
) {
    val materialState = remember { mutableStateOf(false) }
    val deletingState = remember { mutableStateOf(false) }
    val moreState = remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth()) {
        PanelBatchRowContent(enabled, selected, materialState, deletingState, moreState, rows, change, project, stock, onApplied, title)
    }
    if (materialState.value) MaterialLibrary("", { materialState.value = false }, { material ->
        materialState.value = false
        if (enabled && selected.isNotEmpty()) {
            change(project.withRows(stock, rows.map { if (it.id in selected) it.copy(material = material) else it }))
            onApplied("已设置 ${selected.size} 行$title 的材料")
        }
    })
    if (deletingState.value) AlertDialog(
        onDismissRequest = { deletingState.value = false },
        confirmButton = { PanelBatchConfirmContent(enabled, selected, rows, change, project, stock, onApplied, title, {}, deletingState) },
        dismissButton = { TextButton(onClick = { deletingState.value = false }) { Text("取消") } },
        title = { Text("删除所选的 ${selected.size} 行$title？") },
    )
}

/**
 * Toolbar row with three equal slots: material, delete and a "more" button that anchors the
 * overflow dropdown.
 */
@Composable
internal fun RowScope.PanelBatchRowContent(
    enabled: Boolean,
    selected: Set<String>,
    materialState: MutableState<Boolean>,
    deletingState: MutableState<Boolean>,
    moreState: MutableState<Boolean>,
    rows: List<Panel>,
    change: (Project) -> Unit,
    project: Project,
    stock: Boolean,
    onApplied: (String) -> Unit,
    title: String,
) {
    // All three buttons share one enable rule: the toolbar must be enabled and at least one
    // panel selected. An empty selection disables them all.
    val actionsEnabled = enabled && selected.isNotEmpty()
    // weight(1f) on each of the three slots splits the row width into thirds.
    TextButton({ materialState.value = true }, Modifier.weight(1.0f), actionsEnabled) { Text("材料") }
    TextButton({ deletingState.value = true }, Modifier.weight(1.0f), actionsEnabled) { Text("删除") }
    // Content aligns to the top start, so the dropdown is positioned against this Box.
    Box(Modifier.weight(1.0f), contentAlignment = Alignment.TopStart) {
        // fillMaxWidth stretches the More button across its weighted Box, so it matches the width
        // of the other two buttons.
        TextButton({ moreState.value = true }, Modifier.fillMaxWidth(), actionsEnabled) { Text("更多") }
        // Dropdown visibility follows moreState. Dismissing the menu by tapping outside it or
        // pressing back sets the state to false.
        // Menu items come from PanelBatchMenuContent. It receives moreState so that picking an
        // item can close the menu.
        DropdownMenu(moreState.value, { moreState.value = false }) {
            PanelBatchMenuContent(enabled, selected, rows, change, project, stock, onApplied, title, moreState)
        }
    }
}
