/*
 * Shows the draft project's optimization priority as a choice between two fixed labels. A pick
 * becomes a new project for update, passed along with the editor's shared state, undo and redo
 * lists and saved flag. Only optimizationPriority changes, and the rest of the input and options
 * are carried over by copy.
 */
package com.belsania.android.projects

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.belsania.android.data.model.CalculationInput
import com.belsania.android.data.model.Project
import com.belsania.android.ui.components.ChoiceRow

/**
 * Renders the optimization-priority choice as one lazy-list row, handing each pick to
 * update with the shared undo and redo lists.
 */
internal class ProjectEditorPriorityItem(
    private val state: ProjectUiState,
    private val vm: ProjectViewModel,
    private val draft: MutableState<Project>,
    private val undo: SnapshotStateList<CalculationInput>,
    private val redo: SnapshotStateList<CalculationInput>,
    private val saved: MutableState<Boolean>
) {
    /**
     * Composition reads draft.value, so replacing the draft redraws the row with the current
     * priority.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The stored priority is whatever value ChoiceRow hands to change. The lambda rebuilds
        // from draft.value at pick time, so an edit made after this composition is not lost.
        ChoiceRow(
            "优化优先级",
            draft.value.input.options.optimizationPriority,
            listOf("最少余料面积", "最少裁切次数"),
            change = {
                update(state, vm, undo, redo, draft, saved, draft.value.edited(input = draft.value.input.copy(options = draft.value.input.options.copy(optimizationPriority = it))))
            }
        )
    }
}
