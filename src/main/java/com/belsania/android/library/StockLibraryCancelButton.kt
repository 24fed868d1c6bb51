package com.belsania.android.library

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.belsania.android.data.model.Panel

@Composable
internal fun StockLibraryCancelButton(
    busy: Boolean,
    editing: androidx.compose.runtime.MutableState<Panel?>,
) {
    // Clearing the edited panel closes the editor without saving; disabled while busy.
    TextButton(
        onClick = remember { { editing.value = null } },
        enabled = !busy,
    ) { StockLibraryCancelLabel() }
}
