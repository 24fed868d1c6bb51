/*
 * Renders the stock panel table for the draft project and ties it to batchStock, which has three
 * states. When batchStock is true, the table gets the selection set. When it is null, the table
 * gets no selection but the online-gated flag can still be true. When it is false, the table is
 * dimmed to 0.65 alpha and that flag is false. Row edits go back through update as a new draft.
 */
package com.belsania.android.projects

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp

import com.belsania.android.data.model.Project
import com.belsania.android.settings.ProjectDefaults

@Composable
internal fun LazyItemScope.ProjectPanelsItem(
    selection: Set<String>,
    state: ProjectUiState,
    defaults: () -> ProjectDefaults,
    selectedIds: MutableState<List<String>>,
    batchStock: MutableState<Boolean?>,
    draft: MutableState<Project>,
    selectRow: (String, Boolean) -> Unit,
    update: (Project) -> Unit,
) {
    Spacer(Modifier.height(24.dp))
    // input feeds only the initial arguments; the callbacks reread draft.value, so they act on the
    // draft as it is when invoked.
    val input = draft.value.input
    PanelTable(
        "板材",
        input.stockPanels,
        input.options,
        defaults,
        {
            // Entering batch mode clears selectedIds first, so no earlier ids stay checked.
            selectedIds.value = emptyList()
            batchStock.value = true
        },
        // The selection is only shown while batch stock mode is on
        if (batchStock.value == true) selection else null,
        state.online && batchStock.value != false,
        selectRow,
        { checked ->
            selectedIds.value = if (checked) draft.value.input.stockPanels.map { it.id } else emptyList()
        },
        // Dimmed when batch stock mode is explicitly off
        Modifier.alpha(if (batchStock.value == false) 0.65f else 1f),
    ) { rows ->
        update(draft.value.edited(input = draft.value.input.copy(stockPanels = rows)))
    }
}
