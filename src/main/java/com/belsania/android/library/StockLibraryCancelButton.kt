/*
 * Both cancel buttons clear a shared MutableState<Panel?> by setting it to null, so composables
 * reading that state see no panel selected for editing or deleting. Each button is disabled while
 * busy is true.
 */
package com.belsania.android.library

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.belsania.android.data.model.Panel

@Composable
internal fun StockLibraryCancelButton(
    busy: Boolean,
    editing: androidx.compose.runtime.MutableState<Panel?>,
) {
    TextButton(
        onClick = remember { { editing.value = null } },
        enabled = !busy,
    ) { StockLibraryCancelLabel() }
}

@Composable
internal fun CancelButton(busy: Boolean, deleting: MutableState<Panel?>) {
    TextButton(
        enabled = !busy,
        onClick =
            remember {
                { deleting.value = null; Unit }
            },
    ) {
        Text("\u53d6\u6d88")
    }
}
