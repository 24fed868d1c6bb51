/*
 * Shows the draft project's name on a single ellipsized line; reading draft.value makes the title
 * recompose whenever the draft state is set.
 */
package com.belsania.android.projects

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import com.belsania.android.data.model.Project

@Composable
fun ProjectEditorTitle(
    draft: MutableState<Project>
) {
    Text(
        text = draft.value.name,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}
