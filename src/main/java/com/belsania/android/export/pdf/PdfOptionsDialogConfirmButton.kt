package com.belsania.android.export.pdf

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class PdfOptionsDialogConfirmButton(
    private val key: String,
    private val nameState: MutableState<String>,
    private val editingValue: MutableState<String>,
    private val docHeaderState: MutableState<String>,
    private val docFooterState: MutableState<String>,
    private val editingField: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        // Any key other than "name" or "header" writes the footer. The edited value is stored
        // before editingField is cleared.
        TextButton(onClick = {
            when (key) {
                "name" -> nameState.value = editingValue.value
                "header" -> docHeaderState.value = editingValue.value
                else -> docFooterState.value = editingValue.value
            }
            editingField.value = null
        }) { Text("确定") }
    }
}
