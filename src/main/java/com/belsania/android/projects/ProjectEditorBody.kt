/*
 * Draws the body of the project editor inside the scaffold, choosing one of three layouts from the
 * view string: the saved result, the options screen, or a scrolling list of editing items.
 * ProjectEditorBody holds every piece of shared editor state: the draft, the undo and redo stacks,
 * the saved flag, the batch stock toggle, the selection and the save lock. It passes that state
 * down to each child. Edits from the options screen and from most list rows go through update(),
 * so they all share one undo, redo and saved path.
 */
package com.belsania.android.projects

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.belsania.android.data.model.CalculationInput
import com.belsania.android.data.model.Project
import com.belsania.android.data.model.hasReusableResult
import com.belsania.android.results.ResultsScreen
import com.belsania.android.settings.ProjectDefaults

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/** Scaffold content of the project editor: the saved results, the options
 *  editor or the editing list, depending on the current view. */
internal class ProjectEditorBody(
    private val view: String,
    private val project: Project,
    private val state: ProjectUiState,
    private val model: ProjectViewModel,
    private val draft: MutableState<Project>,
    private val undo: SnapshotStateList<CalculationInput>,
    private val redo: SnapshotStateList<CalculationInput>,
    private val saved: MutableState<Boolean>,
    private val endEditing: () -> Unit,
    private val batchStock: MutableState<Boolean?>,
    private val scope: CoroutineScope,
    private val saveLock: Mutex,
    private val controller: NavHostController,
    private val selection: Set<String>,
    private val defaults: () -> ProjectDefaults,
    private val selectedIds: MutableState<List<String>>,
    private val route: String,
    private val back: () -> Unit,
    private val editingKerf: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {
    /**
     * Any view other than "results" or "options" falls through to the editing list, so an unknown
     * value shows the list.
     */
    @Composable
    override fun invoke(padding: PaddingValues) {
        // The scaffold padding goes on this outer Box, so each of the three layouts sits inside
        // the bars.
        Box(modifier = Modifier.padding(padding)) {
            // The results view shows only when the project carries a saved result.
            if (view == "results") {
                // The result comes from the saved project, while the name and stack layout option
                // come from the draft. If the result is null, the results view renders an empty
                // Box.
                val result = project.result
                if (result != null) {
                    val current = draft.value
                    // The third, positional argument is true when the draft, copied with the saved
                    // result attached, fails hasReusableResult. So unsaved edits to the draft can
                    // change how the result is flagged.
                    ResultsScreen(
                        name = current.name,
                        result = result,
                        !hasReusableResult(current.copy(result = result)),
                        stackLayouts = current.input.options.stackLayouts,
                        fileName = project.id,
                        onBack = {
                            goBack(
                                endEditing, route, controller, scope, batchStock,
                                selectedIds, state, model, project, back, saved, saveLock, draft)
                        },
                    )
                }
            } else if (view == "options") {
                // The options screen edits draft.value. Each change goes through update(), the
                // same path the list rows use, so it is recorded for undo.
                OptionsScreen(
                    project = draft.value,
                    change = {
                            updated -> update(state, model, undo, redo, draft, saved, updated) },
                )
            } else {
                // The bottom padding of 88 dp against 8 dp at the top leaves extra room below the
                // last item.
                LazyColumn(
                    modifier = Modifier
                        .testTag("project-content"),
                    contentPadding = PaddingValues(bottom = 88.dp, top = 8.dp)
                ) {
                    // Offline notice, shown only while offline.
                    if (!state.online) {
                        // Retry calls endEditing() before model.refresh(), so any open edit is
                        // closed before the refresh runs.
                        item { OfflineBanner(endEditing = endEditing, model = model) }
                    }
                    // The saved result card, hidden while a batch stock edit is open.
                    if (project.result != null && batchStock.value == null) {
                        // This item gets the same scope and saveLock that goBack receives, so both
                        // share one Mutex instance.
                        item { SaveButtonItem(
                            project = project,
                            state = state,
                            endEditing = endEditing,
                            scope = scope,
                            saveLock = saveLock,
                            draft = draft,
                            vm = model,
                            saved = saved,
                            pageNavigation = controller,
                        ) }
                    }
                    // The parts item is always present. It receives the undo and redo stacks and
                    // the saved flag directly, rather than a bound update callback.
                    item { ProjectPartsItem(
                        selection = selection,
                        state = state,
                        defaults = defaults,
                        selectedIds = selectedIds,
                        batchStock = batchStock,
                        draft = draft,
                        vm = model,
                        undo = undo,
                        redo = redo,
                        saved = saved,
                    ) }
                    // The panels item gets its row selection and edit callbacks as lambdas bound
                    // to this editor's selectedIds and undo state.
                    item { ProjectPanelsItem(
                        selection = selection,
                        state = state,
                        defaults = defaults,
                        selectedIds = selectedIds,
                        batchStock = batchStock,
                        draft = draft,
                        selectRow = { id, on -> selectRow(selectedIds, id, on) },
                        update = { update(state, model, undo, redo, draft, saved, it) },
                    ) }
                    // The editing sections show only while no batch stock edit is open.
                    if (batchStock.value == null) {
                        // Items appear in this order: header, kerf, material, grain, priority,
                        // edge banding.
                        item { EditSectionsHeader() }
                        // The kerf row is given only the draft and the editingKerf flag. It gets
                        // no update callback and no undo stacks.
                        item { ProjectKerfRowItem(draft = draft, editingKerf = editingKerf) }
                        item { ProjectMaterialRowItem(draft) { update(state, model, undo, redo, draft, saved, it) } }
                        item { ProjectOrientationRowItem(draft) { update(state, model, undo, redo, draft, saved, it) } }
                        // The priority and edge banding items are built as objects and then
                        // invoked with the LazyItemScope receiver.
                        item { ProjectEditorPriorityItem(state, model, draft, undo, redo, saved)(this) }
                        item { ProjectEditorEdgeBandingItem(state, model, draft, undo, redo, saved)(this) }
                    }
                    // The save status stays last in every list layout, including during a batch
                    // stock edit.
                    item { SaveStatusItem(saved = saved) }
                }
            }
        }
    }
}

/** Offline the editor is read-only and says so; retrying reconnects. */
@Composable
private fun OfflineBanner(endEditing: () -> Unit, model: ProjectViewModel) {
    // The error container colours mark the banner as a warning state.
    Surface(color = MaterialTheme.colorScheme.errorContainer, contentColor = MaterialTheme.colorScheme.onErrorContainer) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the message all the width left over, which pushes the retry button
            // to the end of the row.
            Text("离线：只能查看，联网后可编辑", Modifier.weight(1f))
            TextButton(onClick = { endEditing(); model.refresh() }) { Text("重试") }
        }
    }
}

/**
 * The heading shown above the kerf, material, grain, priority and edge banding rows.
 */
@Composable
private fun EditSectionsHeader() = SectionHeading("选项")
