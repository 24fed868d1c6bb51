/*
 * Binds the draft project's considerOrientation option to a toggle row, in the same way as the
 * material toggle.
 */
package com.belsania.android.projects

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.belsania.android.data.model.Project
import com.belsania.android.ui.components.ToggleRow

@Composable
internal fun LazyItemScope.ProjectOrientationRowItem(
    draft: MutableState<Project>,
    update: (Project) -> Unit,
) {
    ToggleRow("按纹理方向规划", draft.value.input.options.considerOrientation) {
        // The nested copies change only considerOrientation, so every other input and option field
        // carries over; update decides where the new project goes.
        update(
            draft.value.edited(
                input = draft.value.input.copy(
                    options = draft.value.input.options.copy(considerOrientation = it),
                ),
            ),
        )
    }
}
