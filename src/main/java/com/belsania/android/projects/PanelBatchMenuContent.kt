package com.belsania.android.projects

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belsania.android.data.model.Panel
import com.belsania.android.data.model.Project

/**
 * Body of the overflow dropdown. It adds one item for each batch action, and picking an item
 * closes the menu and then applies that action to the current selection.
 */
@Composable
internal fun ColumnScope.PanelBatchMenuContent(
    enabled: Boolean,
    selected: Set<String>,
    rows: List<Panel>,
    change: (Project) -> Unit,
    project: Project,
    stock: Boolean,
    onApplied: (String) -> Unit,
    title: String,
    moreState: MutableState<Boolean>,
) {
    // Items appear in this fixed order. DELETE is not in this list; PanelBatchConfirmContent
    // applies it after confirmation.
    for (action in listOf(
        PanelBatchAction.INCLUDE,
        PanelBatchAction.EXCLUDE,
        PanelBatchAction.SWAP,
        PanelBatchAction.DUPLICATE
    )) {
        DropdownMenuItem({ PanelBatchActionLabel(action) }, {
            // The open flag is cleared before the batch runs, so the menu is closed by the time
            // any project change is delivered.
            moreState.value = false
            applyBatch(enabled, selected, rows, change, project, stock, onApplied, title, action)
        })
    }
}

@Composable
internal fun PanelBatchActionLabel(action: PanelBatchAction) = Text(action.title)

/**
 * With batch on and a selection, applies [action] to the selected rows, hands the edited project
 * to [change] and reports what was done to [onApplied].
 */
internal fun applyBatch(
    enabled: Boolean,
    selected: Set<String>,
    rows: List<Panel>,
    change: (Project) -> Unit,
    project: Project,
    stock: Boolean,
    onApplied: (String) -> Unit,
    title: String,
    action: PanelBatchAction,
) {
    if (!enabled || selected.isEmpty()) return
    change(project.withRows(stock, batchPanels(rows, selected, action)))
    onApplied("${action.title}：${selected.size} 行$title")
}

/** The project with its stock table (or its parts table) replaced by [rows], as an edit. */
internal fun Project.withRows(stock: Boolean, rows: List<Panel>): Project =
    edited(input = if (stock) input.copy(stockPanels = rows) else input.copy(panels = rows))
