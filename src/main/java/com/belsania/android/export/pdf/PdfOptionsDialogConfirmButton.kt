package com.belsania.android.export.pdf

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class PdfOptionsDialogConfirmButton(
    private val key: String,
    private val nameState: MutableState<String>,
    private val editingValue: MutableState<String>,
    private val headerState: MutableState<String>,
    private val additionalState: MutableState<String>,
    private val editingField: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        // Any key other than "name" or "header" writes the additional text. The edited value is
        // stored before editingField is cleared.
        TextButton(onClick = {
            when (key) {
                "name" -> nameState.value = editingValue.value
                "header" -> headerState.value = editingValue.value
                else -> additionalState.value = editingValue.value
            }
            editingField.value = null
        }) { Text("确定") }
    }
}
