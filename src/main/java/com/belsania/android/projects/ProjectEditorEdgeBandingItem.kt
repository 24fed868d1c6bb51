/*
 * Shows the draft project's edge-banding option as a toggle row. Each toggle builds a new project
 * in which only considerEdgeBanding differs and passes it to update, along with the editor's
 * shared state, undo and redo lists and saved flag.
 */
package com.belsania.android.projects

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.belsania.android.data.model.CalculationInput
import com.belsania.android.data.model.Project
import com.belsania.android.ui.components.ToggleRow

/**
 * Renders the edge-banding toggle as one lazy-list row, handing each change to update with the
 * shared undo and redo lists.
 */
internal class ProjectEditorEdgeBandingItem(
    private val state: ProjectUiState,
    private val vm: ProjectViewModel,
    private val draft: MutableState<Project>,
    private val undo: SnapshotStateList<CalculationInput>,
    private val redo: SnapshotStateList<CalculationInput>,
    private val saved: MutableState<Boolean>
) {
    /**
     * Reading draft.value during composition makes the row recompose whenever the draft is
     * replaced, so the toggle always shows the current option.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The lambda reads draft.value again when the toggle fires instead of using the project
        // from composition time, so an edit made in between is kept. The nested copy leaves every
        // other input field and option untouched.
        ToggleRow(
            "封边",
            draft.value.input.options.considerEdgeBanding,
            onChange = {
                update(state, vm, undo, redo, draft, saved, draft.value.edited(input = draft.value.input.copy(options = draft.value.input.options.copy(considerEdgeBanding = it))))
            }
        )
    }
}
