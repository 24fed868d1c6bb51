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

/**
 * batchStock is tri-state: true dims the table and drops powerful mode, false shows row selection,
 * null hides it.
 */
private class ProjectPartsItem(
    private val selection: Set<String>,
    private val state: ProjectUiState,
    private val defaults: () -> ProjectDefaults,
    private val selectedIds: MutableState<List<String>>,
    private val batchStock: MutableState<Boolean?>,
    private val draft: MutableState<Project>,
    private val vm: ProjectViewModel,
    private val undo: SnapshotStateList<CalculationInput>,
    private val redo: SnapshotStateList<CalculationInput>,
    private val saved: MutableState<Boolean>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // Only rendering uses this snapshot; callbacks reread draft.value so they act on the draft
        // at click time.
        val currentInput = draft.value.input
        PanelTable(
            title = "部件",
            panels = currentInput.panels,
            options = currentInput.options,
            defaults = defaults,
            selectedPanelIds = selection.takeIf { batchStock.value == false },
            powerful = state.online && batchStock.value != true,
            onCreateStock = {
                selectedIds.value = emptyList()
                batchStock.value = false
            },
            onSelectionChange = { panelId, checked -> selectRow(selectedIds, panelId, checked) },
            onSelectAll = { checked ->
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
}
