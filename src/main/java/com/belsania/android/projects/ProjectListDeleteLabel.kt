/*
 * Picks the delete label, switching to an in-progress wording while deleting is true.
 */
package com.belsania.android.projects

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.ProjectListDeleteLabel(deleting: Boolean) {
    Text(if (deleting) "正在删除…" else "删除")
}
