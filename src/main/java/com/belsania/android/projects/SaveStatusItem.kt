/*
 * Shows a small status line that says whether the content is saved to the cloud or not yet saved
 * but kept, based on the shared saved flag.
 */
package com.belsania.android.projects

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.SaveStatusItem(
    saved: MutableState<Boolean>,
) {
    // Reading saved.value here makes the text recompose whenever the flag changes.
    Text(
        if (saved.value) "已保存到云端" else "未保存到云端，内容已保留",
        Modifier.padding(16.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
