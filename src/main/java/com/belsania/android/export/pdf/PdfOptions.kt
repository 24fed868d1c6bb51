/*
 * Defines the stored PDF page settings and the Compose dialog that edits them. normalized() clamps
 * and trims the settings, and the dialog reuses it to limit header and extra text as it is typed.
 * Each field lives in its own rememberSaveable state, which PdfOptionsDialogContent reads and
 * writes inside NavigationPageWindow. When editingKey is set, an AlertDialog edits one text field
 * in a separate buffer, and PdfOptionsDialogConfirmButton receives that buffer together with the
 * target states.
 */
package com.belsania.android.export.pdf

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.belsania.android.ui.components.DialogTextField
import com.belsania.android.ui.components.NavigationPageWindow
import kotlinx.serialization.Serializable

/**
 * PdfOptionsStore serializes this class, so the defaults apply to keys missing from stored JSON
 * and to the case where nothing is saved yet.
 */
@Serializable
data class PdfOptions(
    val fontSize: Int = 0,
    val headerText: String = "下料宝",
    val additionalText: String = "",
    val showsSummary: Boolean = true,
    val showsCutsTable: Boolean = true,
    val showsDate: Boolean = true,
) {
    /**
     * Maps the size index to a multiplier, and out-of-range values never throw; for example,
     * fontSize 5 is clamped to 2 and gives 1.4, and -1 gives 1.
     */
    val fontScale: Float
        get() = listOf(1F, 1.2F, 1.4F)[fontSize.coerceIn(0, 2)]

    // Clamps the font size and limits the header to one line and the extra text to five lines.
    fun normalized() =
        copy(
            fontSize = fontSize.coerceIn(0, 2),
            headerText = headerText.replace(Regex("[\\r\\n]+"), " ").take(80),
            additionalText = additionalText.lines().take(5).joinToString("\n").take(300),
        )
}

@Composable
internal fun PdfOptionsDialog(
    initial: PdfOptions,
    initialName: String,
    onClose: () -> Unit,
    onExport: (String, PdfOptions) -> Unit,
) {
    // These states are seeded from initial and initialName only on first composition; while saved
    // state exists, later changes to those parameters are ignored.
    val nameState = rememberSaveable { mutableStateOf(initialName) }
    val fontState = rememberSaveable { mutableIntStateOf(initial.fontSize) }
    val headerState = rememberSaveable { mutableStateOf(initial.headerText) }
    val additionalState = rememberSaveable { mutableStateOf(initial.additionalText) }
    val summaryState = rememberSaveable { mutableStateOf(initial.showsSummary) }
    val cutsState = rememberSaveable { mutableStateOf(initial.showsCutsTable) }
    val dateState = rememberSaveable { mutableStateOf(initial.showsDate) }
    var name by nameState
    var headerText by headerState
    var additionalText by additionalState
    // Key of the text field currently edited in the expanded dialog, or null when none is open
    val editingState = rememberSaveable { mutableStateOf<String?>(null) }
    var editingKey by editingState
    NavigationPageWindow(onClose) { close, finish ->
        PdfOptionsDialogContent(onExport, nameState, fontState, headerState, additionalState, summaryState, cutsState, dateState, editingState)(close, finish)
    }
    // Only "name" and "header" are matched explicitly, so any other key is treated as the
    // additional text.
    editingKey?.let { key ->
        val fieldTitle = when (key) {
            "name" -> "文件名"
            "header" -> "页眉文字"
            else -> "附加文字"
        }
        // The buffer is keyed by key, so switching fields starts a fresh copy of the current
        // value. Edits go only into this buffer, so dismiss and cancel just clear editingKey and
        // leave the field's own state untouched.
        val valueState = rememberSaveable(key) {
            mutableStateOf(
                when (key) {
                    "name" -> name
                    "header" -> headerText
                    else -> additionalText
                },
            )
        }
        var value by valueState
        // Typed header text is flattened to one line and cut to 80 characters, and additional text
        // to 5 lines and 300 characters, both through normalized(). For example, pasting "a\nb"
        // into the header gives "a b", while the name passes through unchanged.
        AlertDialog(
            onDismissRequest = { editingKey = null },
            title = { Text(fieldTitle) },
            text = {
                DialogTextField(
                    value = value,
                    onValueChange = {
                        value = when (key) {
                            "header" -> PdfOptions(headerText = it).normalized().headerText
                            "additional" -> PdfOptions(additionalText = it).normalized().additionalText
                            else -> it
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("内容") },
                    singleLine = key != "additional",
                    minLines = if (key == "additional") 3 else 1,
                    maxLines = if (key == "additional") 5 else 1,
                    supportingText = { Text(if (key == "additional") "可换行" else "单行") },
                )
            },
            confirmButton = { PdfOptionsDialogConfirmButton(key, nameState, valueState, headerState, additionalState, editingState)() },
            dismissButton = { TextButton({ editingKey = null }) { Text("取消") } },
        )
    }
}
