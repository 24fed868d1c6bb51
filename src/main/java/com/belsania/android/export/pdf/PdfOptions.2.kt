package com.belsania.android.export.pdf

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.belsania.android.ui.components.DialogTextField
import com.belsania.android.ui.components.NavigationPageWindow

@Composable
internal fun PdfOptionsDialog(
    initial: PdfOptions,
    initialName: String,
    onClose: () -> Unit,
    onExport: (String, PdfOptions) -> Unit,
) {
    // All choices use rememberSaveable so they survive configuration changes while the dialog is
    // open.
    var name by rememberSaveable { mutableStateOf(initialName) }
    var fontSize by rememberSaveable { mutableIntStateOf(initial.fontSize) }
    var headerText by rememberSaveable { mutableStateOf(initial.headerText) }
    var additionalText by rememberSaveable { mutableStateOf(initial.additionalText) }
    var showSummary by rememberSaveable { mutableStateOf(initial.showsSummary) }
    var showCutsTable by rememberSaveable { mutableStateOf(initial.showsCutsTable) }
    var showDate by rememberSaveable { mutableStateOf(initial.showsDate) }
    // Key of the text field currently edited in the expanded dialog, or null when none is open
    var editingKey by rememberSaveable { mutableStateOf<String?>(null) }
    NavigationPageWindow(onClose) { onClose ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClose) { Text("取消") }
            Text("PDF 导出", Modifier.weight(1f))
            TextButton(
                {
                    // The name is trimmed before export, and the button stays disabled while the
                    // trimmed name is empty, so a name of only spaces can't be exported.
                    onExport(
                        name.trim(),
                        PdfOptions(
                            fontSize = fontSize,
                            headerText = headerText,
                            additionalText = additionalText,
                            showsSummary = showSummary,
                            showsCutsTable = showCutsTable,
                            showsDate = showDate,
                        ),
                    )
                },
                enabled = name.trim().isNotEmpty(),
            ) { Text("导出") }
        }
        Text("页面设置")
        Text("文字大小 $fontSize")
        // Slider values are truncated by toInt(), so 12.9 becomes 12; the range keeps the size
        // between 8 and 20.
        Slider(fontSize.toFloat(), { fontSize = it.toInt() }, valueRange = 8f..20f)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // These fields are read-only with a no-op change handler; text is edited only through
            // the expanded dialog.
            OutlinedTextField(name, {}, readOnly = true, singleLine = true, label = { Text("文件名") }, modifier = Modifier.weight(1f))
            TextButton({ editingKey = "name" }) { Text("展开") }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(headerText, {}, readOnly = true, maxLines = 1, label = { Text("页眉文字") }, modifier = Modifier.weight(1f))
            TextButton({ editingKey = "header" }) { Text("展开") }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(additionalText, {}, readOnly = true, maxLines = 1, minLines = 1, label = { Text("附加文字") }, modifier = Modifier.weight(1f))
            TextButton({ editingKey = "additional" }) { Text("展开") }
        }
        Text("内容")
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("总结", Modifier.weight(1f))
            Switch(showSummary, { showSummary = it })
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("裁切表", Modifier.weight(1f))
            Switch(showCutsTable, { showCutsTable = it })
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("日期", Modifier.weight(1f))
            Switch(showDate, { showDate = it })
        }
    }
    // Any key other than "name" or "header" is treated as the additional text.
    editingKey?.let { key ->
        val fieldTitle = when (key) {
            "name" -> "文件名"
            "header" -> "页眉文字"
            else -> "附加文字"
        }
        // The draft is keyed by the field, so switching fields starts a fresh draft seeded from
        // that field's current value. Closing the dialog drops this state, so reopening a field
        // seeds it again.
        var value by rememberSaveable(key) {
            mutableStateOf(
                when (key) {
                    "name" -> name
                    "header" -> headerText
                    else -> additionalText
                },
            )
        }
        // Header and additional text are normalized on every keystroke by building a PdfOptions
        // with only that field set and reading it back. File names are kept exactly as typed.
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
            confirmButton = {
                TextButton({
                    // Edits reach the page fields only here; dismissing or cancelling discards the
                    // draft.
                    when (key) {
                        "name" -> name = value
                        "header" -> headerText = value
                        else -> additionalText = value
                    }
                    editingKey = null
                }) { Text("确定") }
            },
            dismissButton = { TextButton({ editingKey = null }) { Text("取消") } },
        )
    }
}
