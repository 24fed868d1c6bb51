package com.belsania.android.projects

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.res.stringResource
import com.belsania.android.data.model.CalculationInput
import com.belsania.android.data.model.Project

/**
 * Confirms the kerf edit: the draft is updated and the editing flag is cleared.
 */
@Composable
internal fun ProjectEditorConfirmButton(
    state: ProjectUiState,
    vm: ProjectViewModel,
    draft: MutableState<Project>,
    undo: SnapshotStateList<CalculationInput>,
    redo: SnapshotStateList<CalculationInput>,
    saved: MutableState<Boolean>,
    value: MutableState<String>,
    editingKerf: MutableState<Boolean>,
) {
    // copy replaces only the kerf. All other options and input fields carry over from the
    // current draft. The draft goes through update before editing ends, so the change is
    // recorded for undo and marked unsaved.
    TextButton(
        onClick = {
            // Apply the edited kerf to the draft and record it for undo
            update(
                state, vm, undo, redo, draft, saved,
                draft.value.edited(input = draft.value.input.copy(options = draft.value.input.options.copy(cutThickness = value.value))),
            )
            editingKerf.value = false
        },
        content = { Text(stringResource(android.R.string.ok)) },
    )
}
