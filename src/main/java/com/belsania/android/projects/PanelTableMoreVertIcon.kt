/*
 * Shows the vertical "more" icon for a row, with a content description that includes the title.
 */
package com.belsania.android.projects

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** 行内「更多操作」图标 */
@Composable
internal fun PanelTableMoreVertIcon(title: String) {
    // The title comes before the fixed suffix, separated by a space.
    Icon(Icons.Default.MoreVert, "$title 行操作")
}
