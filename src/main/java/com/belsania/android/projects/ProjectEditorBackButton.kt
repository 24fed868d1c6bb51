package com.belsania.android.projects

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.belsania.android.data.model.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Only wires the back icon. The click behaviour lives entirely in goBack.
 */
@Composable
fun ProjectEditorBackButton(
    endEditing: () -> Unit,
    view: String,
    pageNavigation: NavHostController,
    scope: CoroutineScope,
    batchStock: MutableState<Boolean?>,
    selectedIds: MutableState<List<String>>,
    uiState: ProjectUiState,
    vm: ProjectViewModel,
    project: Project,
    back: () -> Unit,
    saved: MutableState<Boolean>,
    saveLock: Mutex,
    draft: MutableState<Project>
) {
    // Positional arguments must match goBack's order. endEditing/back and
    // batchStock/saved share types, so swapping them still compiles.
    IconButton(onClick = {
        goBack(
            endEditing,
            view,
            pageNavigation,
            scope,
            batchStock,
            selectedIds,
            uiState,
            vm,
            project,
            back,
            saved,
            saveLock,
            draft
        )
    }) {
        Icon(Icons.Default.ArrowBack, "返回")
    }
}
