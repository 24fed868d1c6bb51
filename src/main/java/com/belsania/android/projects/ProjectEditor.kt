/*
 * Runs the editing screen for one project. A draft copy is kept in saveable state, changed through
 * update with a bounded undo history, and written back through one mutex, so that local retention
 * and server saves never overlap. Effects keep the draft in line with the stored project, save
 * shortly after edits while online, and open the results page when a new result arrives. Back
 * presses unwind in layers: first batch selection, then the inner page stack, and finally leaving
 * the screen after the draft has been saved or retained.
 */
package com.belsania.android.projects

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.belsania.android.data.codec
import com.belsania.android.data.model.CalculationInput
import com.belsania.android.data.model.Project
import com.belsania.android.data.model.draftForRestore
import com.belsania.android.settings.ProjectDefaults
import com.belsania.android.ui.components.Field
import com.belsania.android.ui.components.SlideNavigation
import com.belsania.android.ui.components.rememberEndEditing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Composable
fun ProjectEditor(
    project: Project,
    vm: ProjectViewModel,
    state: ProjectUiState,
    defaults: () -> ProjectDefaults = { ProjectDefaults() },
    back: () -> Unit,
) {
    val endEditing = rememberEndEditing()
    // Before encoding, the draft goes through draftForRestore, so after recreation the state holds
    // the decoded result of that call.
    val saver = remember {
        Saver<Project, String>(
            save = { codec.encodeToString(Project.serializer(), draftForRestore(it)) },
            restore = { codec.decodeFromString(Project.serializer(), it) },
        )
    }
    // Keyed on the project id, so opening another project starts again from that project rather
    // than the old draft.
    val draft = rememberSaveable(project.id, stateSaver = saver) { mutableStateOf(project) }
    // A draft the view model still holds for this id makes the screen start as unsaved, which lets
    // the save effect run again for it.
    val saved = rememberSaveable(project.id) { mutableStateOf(!vm.hasDraft(project.id)) }
    val nav = rememberNavController()
    val navState by nav.currentBackStackEntryAsState()
    // Before the navigator has a back stack entry, the route falls back to the start page.
    val route = navState?.destination?.route ?: "edit"
    val editingKerf = remember { mutableStateOf(false) }
    // null: batch mode off; true: batch over stock panels; false: batch over parts
    val batchState = rememberSaveable(project.id) { mutableStateOf<Boolean?>(null) }
    val selectedState = rememberSaveable(project.id) { mutableStateOf<List<String>>(emptyList()) }
    val batch by batchState
    val selected by selectedState
    // Batch over stock panels lists stockPanels; batch over parts and batch off both list parts.
    val panels = (if (batch == true) draft.value.input.stockPanels else draft.value.input.panels)
    // Only ids still present in the shown list count, so rows that were deleted, or that belong to
    // the other list, drop out without clearing selectedState.
    val selection = selected.toSet() intersect panels.map { it.id }.toSet()
    var displayedTask by rememberSaveable(project.id) {
        // An existing result counts as already shown unless an accepted task is running. In that
        // case the value stays null, so the result that arrives after the task opens the results
        // page.
        mutableStateOf(if (project.activeTask?.accepted != true) project.result?.taskId else null)
    }
    // Undo and redo use plain remember, so they are not restored together with the saveable draft.
    val undo = remember(project.id) { mutableStateListOf<CalculationInput>() }
    val redo = remember(project.id) { mutableStateListOf<CalculationInput>() }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Shared by retain and save, so a local retention never runs in the middle of a server save.
    val saving = remember(project.id) { Mutex() }

    /** Keeps unsaved edits locally and, when online, saves them shortly after. */
    LaunchedEffect(draft.value.name, draft.value.note, draft.value.input, state.online) {
        if (saved.value) return@LaunchedEffect
        retain(saving, vm, draft)
        if (!state.online) return@LaunchedEffect
        // Any change to a key restarts this effect and cancels the wait. For example, three
        // keystrokes 100 ms apart reach the save only once, 350 ms after the last one.
        delay(350)
        // Launched in the outer scope, so a save that has started is not cancelled when the next
        // edit restarts this effect.
        scope.launch { save(saving, vm, draft, saved) }
    }

    /** Adopts the stored project when there are no unsaved edits. */
    LaunchedEffect(project.cloudRevision) {
        // While edits are unsaved, a new cloud revision does not overwrite them.
        if (saved.value) draft.value = project
    }

    /** Merges the current result and task into the draft. */
    LaunchedEffect(project.result, project.activeTask) {
        // Result and task always come from the stored project, whether or not the draft is saved.
        draft.value = draft.value.copy(result = project.result, activeTask = project.activeTask)
    }

    /** Opens a newly finished result once, unless a task is still running. */
    LaunchedEffect(project.result?.taskId, project.activeTask) {
        val taskId = project.result?.taskId
        // Example: if result task "b" arrives while displayedTask is "a" and no task is active,
        // the results page opens once and "b" is recorded.
        if (taskId != null && taskId != displayedTask && project.activeTask == null) {
            displayedTask = taskId
            // launchSingleTop keeps repeated triggers from stacking several results pages.
            nav.navigate("results") { launchSingleTop = true }
        }
    }

    fun goBack() = goBack(endEditing, route, nav, scope, batchState, selectedState, state, vm, project, back, saved, saving, draft)

    BackHandler { goBack() }
    SlideNavigation(nav, "edit", Modifier.fillMaxSize()) {
        for (page in listOf("edit", "options", "results")) {
            composable(page) {
                ProjectEditorPage(
                    page = page,
                    project = project,
                    state = state,
                    vm = vm,
                    draft = draft,
                    panels = panels,
                    selection = selection,
                    batchStock = batchState,
                    selectedIds = selectedState,
                    route = route,
                    undo = undo,
                    redo = redo,
                    snackbar = snackbar,
                    defaults = defaults,
                    endEditing = endEditing,
                    scope = scope,
                    saved = saved,
                    saveLock = saving,
                    editingKerf = editingKerf,
                    back = back,
                    nav = nav,
                )
            }
        }
    }

    if (editingKerf.value) {
        // Read when the dialog enters composition, so each time it is reopened it starts from the
        // current thickness.
        val valueState = remember { mutableStateOf(draft.value.input.options.cutThickness) }
        var value by valueState
        AlertDialog(
            onDismissRequest = { editingKerf.value = false },
            confirmButton = { ProjectEditorConfirmButton(state, vm, draft, undo, redo, saved, valueState, editingKerf) },
            dismissButton = {
                TextButton(onClick = { editingKerf.value = false }) { Text("取消") }
            },
            title = { Text("锯缝厚度") },
            text = {
                Field("锯缝厚度", value, true) { value = it }
            },
        )
    }
    // busy covers the submission before a task exists. Cancel is enabled only once a task exists.
    // The empty dismiss handler keeps the dialog open until the work ends.
    if (project.activeTask != null || state.busy.contains(project.id)) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(
                    onClick = { vm.cancel(project.id) },
                    enabled = project.activeTask != null,
                ) { Text("取消") }
            },
            title = { Text("正在计算") },
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator()
                    Text(
                        if (project.activeTask == null) "正在提交…"
                        else "请稍等… ${state.progress[project.id] ?: 0}%"
                    )
                }
            },
        )
    }
}

// The editor's actions, shared by ProjectEditor and the pieces of its page through the state
// holders they all hold.

fun projectEditorFinishBatch(batchStock: MutableState<Boolean?>, selectedIds: MutableState<List<String>>) {
    batchStock.value = null
    selectedIds.value = emptyList()
}

fun selectRow(selectedIds: MutableState<List<String>>, id: String, on: Boolean) {
    val selected = selectedIds.value
    // distinct keeps each id at most once, so removing an id with minus takes it out completely.
    selectedIds.value = if (on) (selected + id).distinct() else selected - id
}

/** Applies an edit, recording the previous input for undo (at most 30 steps). */
fun update(state: ProjectUiState, vm: ProjectViewModel, undo: SnapshotStateList<CalculationInput>, redo: SnapshotStateList<CalculationInput>, draft: MutableState<Project>, saved: MutableState<Boolean>, next: Project) {
    // Offline edits are refused completely, leaving the draft and the history unchanged.
    if (!state.online) {
        vm.showOffline()
        return
    }
    // Edits that only touch name or note change the draft but are not recorded for undo. On the
    // 31st recorded input, the oldest entry is dropped.
    if (next.input != draft.value.input) {
        undo.add(draft.value.input)
        if (undo.size > 30) undo.removeAt(0)
        // Any new input change makes the earlier redo steps invalid.
        redo.clear()
    }
    draft.value = next
    saved.value = false
}

/** Saves the draft; marks it saved only if it was not edited meanwhile. */
suspend fun save(saving: Mutex, vm: ProjectViewModel, draft: MutableState<Project>, saved: MutableState<Boolean>): Boolean = saving.withLock {
    // Snapshot of the draft before suspending. saveDraft may return after further edits have been
    // made.
    val sent = draft.value
    // A null store result leaves the draft and the saved flag as they were.
    val stored = vm.saveDraft(sent) ?: return@withLock false
    val unchanged = draft.value == sent
    // The new revision goes onto the current draft either way. Because cloudRevision is not a key
    // of the save effect, this does not start another save.
    draft.value = draft.value.copy(cloudRevision = stored.cloudRevision)
    // If the draft was edited during the save, it stays unsaved. The edit already restarted the
    // save effect.
    if (unchanged) saved.value = true
    true
}

suspend fun retain(saving: Mutex, vm: ProjectViewModel, draft: MutableState<Project>) {
    // Held under the same lock as save, so the retained draft cannot be written while a save is
    // running.
    saving.withLock { vm.retainDraft(draft.value) }
}

fun goBack(endEditing: () -> Unit, route: String, nav: NavHostController, scope: CoroutineScope, batchStock: MutableState<Boolean?>, selectedIds: MutableState<List<String>>, state: ProjectUiState, vm: ProjectViewModel, project: Project, back: () -> Unit, saved: MutableState<Boolean>, saving: Mutex, draft: MutableState<Project>) {
    // Ending editing first means the draft that gets retained or saved below already holds the
    // edit in progress.
    endEditing()
    when {
        batchStock.value != null -> projectEditorFinishBatch(batchStock, selectedIds)
        route != "edit" -> nav.popBackStack("edit", inclusive = false)
        else -> scope.launch {
            if (!saved.value) retain(saving, vm, draft)
            // The condition is saved, or else offline with a retained draft. In either case the
            // screen closes without trying a save.
            if (saved.value || !state.online && vm.hasDraft(project.id)) {
                back()
                return@launch
            }
            // The screen closes after a successful save, or when a retained draft remains.
            // Otherwise it stays open so the edits are not lost.
            if (save(saving, vm, draft, saved) || vm.hasDraft(project.id)) back()
        }
    }
}
