package com.belsania.android.projects

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import com.belsania.android.data.model.CalculationInput
import com.belsania.android.data.model.Project
import kotlin.jvm.functions.Function2

internal class ProjectEditorConfirmButton(
    private val state: ProjectUiState,
    private val vm: ProjectViewModel,
    private val draftDelegate: MutableState<Project>,
    private val undo: SnapshotStateList<CalculationInput>,
    private val redo: SnapshotStateList<CalculationInput>,
    private val savedDelegate: MutableState<Boolean>,
    private val valueDelegate: MutableState<String>,
    private val editingKerfDelegate: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
    /**
     * Confirms the kerf edit: the draft is updated and the editing flag is cleared.
     */
    @Composable
    override operator fun invoke(composer: Composer, changed: Int) {
        // When the low two bits equal 2, no argument changed. If the composer also allows
        // skipping, the previous output is reused.
        if (changed and 3 == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    39390508,
                    changed,
                    -1,
                    "com.belsania.android.projects.ProjectEditor.<anonymous> (ProjectEditor.kt:126)",
                )
            }
            // copy replaces only the kerf. All other options and input fields carry over from the
            // current draft. The draft goes through projectEditorUpdate before editing ends, so
            // the change is recorded for undo and marked unsaved.
            TextButton(
                onClick = {
                    // Apply the edited kerf to the draft and record it for undo
                    projectEditorUpdate(
                        state, vm, undo, redo, draftDelegate, savedDelegate,
                        draftState(draftDelegate).edited(input = draftState(draftDelegate).input.copy(options = draftState(draftDelegate).input.options.copy(kerf = valueState(valueDelegate)))),
                    )
                    setEditingKerf(editingKerfDelegate, false)
                },
                content = { Text(stringResource(android.R.string.ok)) },
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
