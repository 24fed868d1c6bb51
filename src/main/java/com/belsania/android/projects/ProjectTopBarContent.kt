/*
 * Chooses which top bar a project screen shows and wires each bar to the shared editing state. The
 * branches are tried in order, so a non-null batchStock shows the batch bar whatever the view is.
 * A view other than edit or options draws no bar at all.
 */
package com.belsania.android.projects

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation.NavHostController

import com.belsania.android.data.model.CalculationInput
import com.belsania.android.data.model.Panel
import com.belsania.android.data.model.Project
import com.belsania.android.ui.components.AppTopBar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

// `view` selects the top bar; `backView` is the view handed on to the back navigation.
@Composable
internal fun ProjectTopBarContent(view: String, batchStock: MutableState<Boolean?>, selection: Set<String>, selectedIds: MutableState<List<String>>, batchRows: List<Panel>, draft: MutableState<Project>, endEditing: () -> Unit, backView: String, pageNavigation: NavHostController, scope: CoroutineScope, saved: MutableState<Boolean>, saveLock: Mutex, vm: ProjectViewModel, state: ProjectUiState, project: Project, back: () -> Unit, undo: SnapshotStateList<CalculationInput>, redo: SnapshotStateList<CalculationInput>) {
    when {
        // batchStock has three states: null means no batch mode, and either boolean value opens
        // the batch bar.
        batchStock.value != null -> AppTopBar(
            title = { ProjectEditorSelectionSummary(selection, batchStock) },
            navigationIcon = { ProjectEditorBatchCloseButton(batchStock, selectedIds) },
            actions = {
                ProjectEditorBatchActions(selection, batchRows, selectedIds, batchStock)
            },
        )

        // Both edit and options hand backView, not view, to their navigation icons, so their back
        // navigation can use a different view from the one that picked the bar.
        view == "edit" -> AppTopBar(
            title = { ProjectEditorTitle(draft) },
            navigationIcon = { ProjectEditorBackButton(endEditing, backView, pageNavigation, scope, batchStock, selectedIds, state, vm, project, back, saved, saveLock, draft) },
            actions = {
                EditTopBarActions(undo, state, endEditing, redo, draft, saved, pageNavigation)
            },
        )

        view == "options" -> AppTopBar(
            title = {},
            navigationIcon = { OptionsTopBarNavigation(endEditing, batchStock, selectedIds, backView, pageNavigation, scope, saved, saveLock, vm, draft, state, project, back) },
        )
    }
}
