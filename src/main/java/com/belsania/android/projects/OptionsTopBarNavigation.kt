/*
 * Draws the options screen's navigation icon, which returns from options by passing all the shared
 * editor state to goBack.
 */
package com.belsania.android.projects

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ListAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController

import com.belsania.android.R
import com.belsania.android.data.model.Project

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

@Composable
internal fun OptionsTopBarNavigation(endEditing: () -> Unit, batchStock: MutableState<Boolean?>, selectedIds: MutableState<List<String>>, view: String, pageNavigation: NavHostController, scope: CoroutineScope, saved: MutableState<Boolean>, saveLock: Mutex, vm: ProjectViewModel, draft: MutableState<Project>, state: ProjectUiState, project: Project, back: () -> Unit) {
    // The view received here goes straight through as goBack's view argument, so the caller
    // chooses it; the list icon reuses the options description string.
    IconButton(onClick = {
        goBack(endEditing, view, pageNavigation, scope, batchStock, selectedIds, state, vm, project, back, saved, saveLock, draft)
    }) { Icon(Icons.AutoMirrored.Outlined.ListAlt, stringResource(R.string.options)) }
}
