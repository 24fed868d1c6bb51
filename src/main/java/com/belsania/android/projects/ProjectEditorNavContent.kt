package com.belsania.android.projects

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.belsania.android.data.model.CalculationInput
import com.belsania.android.data.model.Panel
import com.belsania.android.data.model.Project
import com.belsania.android.settings.ProjectDefaults
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlin.jvm.functions.Function4

/**
 * Destination body for the project editor. Every piece of editor state is captured in the
 * constructor, so the top bar, bottom bar, FAB and page body all read and write the same draft,
 * selection and undo/redo stacks.
 */
internal class ProjectEditorNavContent(
    private val page: String,
    private val batchStockDelegate: MutableState<Boolean>,
    private val selection: Set<String>,
    private val selectedIdsDelegate: MutableState<List<String>>,
    private val batchRows: List<Panel>,
    private val draftDelegate: MutableState<Project>,
    private val endEditing: () -> Unit,
    private val view: String,
    private val pageNavigation: NavHostController,
    private val scope: CoroutineScope,
    private val savedDelegate: MutableState<Boolean>,
    private val saveLock: Mutex,
    private val vm: ProjectViewModel,
    private val state: ProjectUiState,
    private val project: Project,
    private val back: () -> Unit,
    private val undo: SnapshotStateList<CalculationInput>,
    private val redo: SnapshotStateList<CalculationInput>,
    private val actionSnackbar: SnackbarHostState,
    private val defaults: () -> ProjectDefaults,
    private val editingKerfDelegate: MutableState<Boolean>,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    @Composable
    override operator fun invoke(
        contentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        changed: Int,
    ) {
        // The change mask is used only for tracing. This body has no skip check, so it runs in
        // full each time it is invoked.
        val dirty = changed

        // The start and end trace calls sit under the same check and must stay paired. An early
        // return between them would leave the trace section open.
        if (isTraceInProgress()) {
            traceEventStart(
                -224667612,
                dirty,
                -1,
                "com.belsania.android.projects.ProjectEditor.<anonymous>.<anonymous>.<anonymous> (ProjectEditor.kt:86)",
            )
        }

        // imePadding lifts the whole scaffold, bars and FAB included, above the on-screen
        // keyboard.
        Scaffold(
            modifier = Modifier.imePadding(),
            topBar = { ProjectEditorTopBar(page, batchStockDelegate, selection, selectedIdsDelegate, batchRows, draftDelegate, endEditing, view, pageNavigation, scope, savedDelegate, saveLock, vm, state, project, back, undo, redo) },
            bottomBar = { ProjectEditorBottomBar(batchStockDelegate, selection, state, vm, draftDelegate, undo, redo, savedDelegate, selectedIdsDelegate, scope, actionSnackbar) },
            snackbarHost = { ProjectEditorSnackbar(actionSnackbar) },
            floatingActionButton = { ProjectEditorFab(page, endEditing, scope, state, saveLock, draftDelegate, vm, savedDelegate, project, pageNavigation, batchStockDelegate) },
            // The results page gets no content insets
            contentWindowInsets = if (page == "results") WindowInsets(0) else ScaffoldDefaults.contentWindowInsets,
        ) { padding ->
            ProjectEditorPageBody(
                page, project, state, vm, draftDelegate, undo, redo, savedDelegate, endEditing, batchStockDelegate,
                scope, saveLock, pageNavigation, selection, defaults, selectedIdsDelegate, view, back, editingKerfDelegate, padding,
            )
        }

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
