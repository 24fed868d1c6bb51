/*
 * Shows the draft project's panels as an editable table in a lazy list and sends each edit to
 * update as a new edited draft. batchStock has three states: true disables and dims the table,
 * false shows the selection, and null shows no selection.
 */
package com.belsania.android.projects

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import com.belsania.android.data.model.CalculationInput
import com.belsania.android.data.model.Project
import com.belsania.android.settings.ProjectDefaults

@Composable
internal fun LazyItemScope.ProjectPartsItem(
    selection: Set<String>,
    state: ProjectUiState,
    defaults: () -> ProjectDefaults,
    selectedIds: MutableState<List<String>>,
    batchStock: MutableState<Boolean?>,
    draft: MutableState<Project>,
    vm: ProjectViewModel,
    undo: SnapshotStateList<CalculationInput>,
    redo: SnapshotStateList<CalculationInput>,
    saved: MutableState<Boolean>,
) {
    // Rows and options come from this composition's draft. The callbacks below re-read
    // draft.value, so they act on the draft as it is when the event fires.
    val currentInput = draft.value.input
    // Ticking the header box selects every panel id, so three panels give three ids, and unticking
    // clears them. onSelect clears the ids and sets batchStock to false, which makes the selection
    // visible.
    PanelTable(
        title = "部件",
        rows = currentInput.panels,
        options = currentInput.options,
        defaults = defaults,
        selection = selection.takeIf { batchStock.value == false },
        enabled = state.online && batchStock.value != true,
        onSelect = {
            selectedIds.value = emptyList()
            batchStock.value = false
        },
        onCheck = { panelId, checked -> selectRow(selectedIds, panelId, checked) },
        onEnabled = { checked ->
            selectedIds.value = if (checked) draft.value.input.panels.map { it.id } else emptyList()
        },
        modifier = Modifier.alpha(if (batchStock.value == true) .65f else 1f),
    ) { rows ->
        update(
            state, vm, undo, redo, draft, saved,
            draft.value.edited(input = draft.value.input.copy(panels = rows)),
        )
    }
}
