/*
 * Icon button that leaves batch selection by passing the batch flag and the selected id list to
 * projectEditorFinishBatch, the same call the batch actions' finish button makes.
 */
package com.belsania.android.projects

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ProjectEditorBatchCloseButton(
    batchStock: MutableState<Boolean?>,
    selectedIds: MutableState<List<String>>
) {
    IconButton(onClick = {
        projectEditorFinishBatch(batchStock, selectedIds)
    }) { Icon(Icons.Default.Close, "关闭选择") }
}
