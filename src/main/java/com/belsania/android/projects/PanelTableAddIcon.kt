/*
 * Shows the add icon, with a content description built from the title.
 */
package com.belsania.android.projects

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun PanelTableAddIcon(title: String) {
    // Screen readers announce this description, so the title is part of it.
    Icon(Icons.Default.Add, "添加$title")
}
