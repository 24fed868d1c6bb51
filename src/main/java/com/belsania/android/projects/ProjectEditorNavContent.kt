/*
 * Lays out the project editor screen as a Scaffold whose top bar, bottom bar, floating button and
 * body all share the same draft, selection, undo/redo stacks and save lock. The bottom bar shows
 * only in batch mode, and its edits go through update, so they are recorded for undo and mark the
 * draft unsaved. The floating button shows only on the edit page outside batch mode, and either
 * opens the stored result or saves the draft and then submits it.
 */
package com.belsania.android.projects

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.belsania.android.data.model.CalculationInput
import com.belsania.android.data.model.Panel
import com.belsania.android.data.model.Project
import com.belsania.android.data.model.hasReusableResult
import com.belsania.android.settings.ProjectDefaults
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Destination body for the project editor. Every piece of editor state is handed in, so the top
 * bar, bottom bar, FAB and page body all read and write the same draft, selection and undo/redo
 * stacks.
 */
@Composable
internal fun ProjectEditorPage(
    page: String,
    project: Project,
    state: ProjectUiState,
    vm: ProjectViewModel,
    draft: MutableState<Project>,
    panels: List<Panel>,
    selection: Set<String>,
    batchStock: MutableState<Boolean?>,
    selectedIds: MutableState<List<String>>,
    route: String,
    undo: SnapshotStateList<CalculationInput>,
    redo: SnapshotStateList<CalculationInput>,
    snackbar: SnackbarHostState,
    defaults: () -> ProjectDefaults,
    endEditing: () -> Unit,
    scope: CoroutineScope,
    saved: MutableState<Boolean>,
    saveLock: Mutex,
    editingKerf: MutableState<Boolean>,
    back: () -> Unit,
    nav: NavHostController,
) {
    // imePadding lifts the bars and the body above the soft keyboard. ProjectEditorBody returns a
    // function of the inner padding, which is called here with the Scaffold's padding.
    Scaffold(
        modifier = Modifier.imePadding(),
        topBar = { ProjectTopBarContent(page, batchStock, selection, selectedIds, panels, draft, endEditing, route, nav, scope, saved, saveLock, vm, state, project, back, undo, redo) },
        bottomBar = { ProjectEditorBottomBar(batchStock, selection, state, vm, draft, undo, redo, saved, selectedIds, scope, snackbar) },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = { ProjectEditorFab(page, endEditing, scope, state, saveLock, draft, vm, saved, project, nav, batchStock) },
        // The results page gets no content insets
        contentWindowInsets = if (page == "results") WindowInsets(0) else ScaffoldDefaults.contentWindowInsets,
    ) { padding ->
        ProjectEditorBody(
            page, project, state, vm, draft, undo, redo, saved, endEditing, batchStock,
            scope, saveLock, nav, selection, defaults, selectedIds, route, back, editingKerf,
        )(padding)
    }
}

/** The batch toolbar of the table in batch mode, over the selected rows. */
@Composable
private fun ProjectEditorBottomBar(
    batchStock: MutableState<Boolean?>,
    selection: Set<String>,
    state: ProjectUiState,
    vm: ProjectViewModel,
    draft: MutableState<Project>,
    undo: SnapshotStateList<CalculationInput>,
    redo: SnapshotStateList<CalculationInput>,
    saved: MutableState<Boolean>,
    selectedIds: MutableState<List<String>>,
    scope: CoroutineScope,
    actionSnackbar: SnackbarHostState,
) {
    // A null batchStock means batch mode is off, so no bottom bar is drawn; true selects the stock
    // panel rows and false the part rows.
    val stock = batchStock.value ?: return
    // The draft is read once here, so the rows and the project given to the toolbar come from the
    // same value.
    val project = draft.value
    BottomAppBar {
        // The toolbar is enabled only while online. Its changes pass through update, like other
        // edits, and its confirmation message is shown from a coroutine launched in scope.
        PanelBatchToolbar(
            enabled = state.online,
            selected = selection,
            rows = if (stock) project.input.stockPanels else project.input.panels,
            change = { update(state, vm, undo, redo, draft, saved, it) },
            project = project,
            stock = stock,
            onApplied = { message -> scope.launch { showActionSnackbar(actionSnackbar, message) } },
            title = if (stock) "板材" else "部件",
        )
    }
}

/**
 * The calculate button of the edit page: it saves the draft and submits it, or opens the result
 * when the project already has one for this input. Hidden in batch mode.
 */
@Composable
private fun ProjectEditorFab(
    page: String,
    endEditing: () -> Unit,
    scope: CoroutineScope,
    state: ProjectUiState,
    saveLock: Mutex,
    draft: MutableState<Project>,
    vm: ProjectViewModel,
    saved: MutableState<Boolean>,
    project: Project,
    nav: NavHostController,
    batchStock: MutableState<Boolean?>,
) {
    // On any page other than "edit", or while batchStock is true or false, the button is not
    // composed.
    if (page != "edit" || batchStock.value != null) return
    // endEditing runs before the coroutine starts, so the launched work reads draft.value only
    // after editing has ended.
    ExtendedFloatingActionButton(onClick = {
        endEditing()
        scope.launch {
            // The draft's current input is paired with the stored project's result, so
            // hasReusableResult checks that result against the current input. If it fits, the
            // results page opens, and launchSingleTop avoids stacking a second copy. Otherwise the
            // draft is saved under saveLock and submitted only when save returns true.
            if (hasReusableResult(draft.value.copy(result = project.result))) nav.navigate("results") { launchSingleTop = true }
            else if (save(saveLock, vm, draft, saved)) vm.submit(draft.value)
        }
    }) { Text(if (project.id in state.busy) "正在提交…" else "计算") }
}
