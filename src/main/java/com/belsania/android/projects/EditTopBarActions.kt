/*
 * Supplies the undo, redo and options buttons for the edit top bar. Undo and redo work as two
 * stacks of CalculationInput: each button pushes the draft's current input onto the opposite
 * stack, pops its own top into the draft through edited, and marks the project unsaved. Every
 * button calls endEditing first and stays disabled while state.online is false.
 */
package com.belsania.android.projects

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController

import com.belsania.android.R
import com.belsania.android.data.model.CalculationInput
import com.belsania.android.data.model.Project

@Composable
internal fun RowScope.EditTopBarActions(undo: SnapshotStateList<CalculationInput>, state: ProjectUiState, endEditing: () -> Unit, redo: SnapshotStateList<CalculationInput>, draft: MutableState<Project>, saved: MutableState<Boolean>, pageNavigation: NavHostController) {
    // Example: with undo holding inputs A then B and the draft at C, undo moves C onto redo and
    // sets the draft to B; pressing redo then reverses it.
    TextButton(enabled = undo.isNotEmpty() && state.online, onClick = {
        endEditing()
        redo += draft.value.input
        draft.value = draft.value.edited(input = undo.removeAt(undo.lastIndex))
        saved.value = false
    }) { Text(stringResource(R.string.undo)) }
    TextButton(enabled = redo.isNotEmpty() && state.online, onClick = {
        endEditing()
        undo += draft.value.input
        draft.value = draft.value.edited(input = redo.removeAt(redo.lastIndex))
        saved.value = false
    }) { Text(stringResource(R.string.redo)) }
    IconButton(enabled = state.online, onClick = {
        endEditing()
        pageNavigation.navigate("options") { launchSingleTop = true }
    }) {
        Icon(Icons.Outlined.Settings, stringResource(R.string.options))
    }
}
