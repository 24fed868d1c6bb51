/*
 * Shows a full-screen form for picking a DXF export file name and options, seeded from an initial
 * DxfOptions and name. Each field lives in saveable state, so edits survive recreation of the
 * screen. The export button rebuilds a DxfOptions from those fields and passes it with the name to
 * onExport inside finishWithExit, while cancel goes through handleBack. Which toggles are shown
 * depends on the selected mode.
 */
package com.belsania.android.export.dxf

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belsania.android.ui.components.AppTopBar
import com.belsania.android.ui.components.ChoiceRow
import com.belsania.android.ui.components.NavigationPageWindow
import com.belsania.android.ui.components.ToggleRow

@Composable
fun DxfOptionsDialog(
    initial: DxfOptions,
    initialName: String,
    onClose: () -> Unit,
    onExport: (String, DxfOptions) -> Unit,
) {
    var name by rememberSaveable { mutableStateOf(initialName) }
    // Mode is kept as its ordinal Int rather than the enum and turned back with
    // DxfMode.entries[mode] on export, so the order of DxfMode entries must match the ChoiceRow
    // labels, with index 0 for the first label.
    var mode by rememberSaveable { mutableIntStateOf(initial.mode.ordinal) }
    var ids by rememberSaveable { mutableStateOf(initial.includePartIDs) }
    var seq by rememberSaveable { mutableStateOf(initial.includeCutNumbers) }
    var stock by rememberSaveable { mutableStateOf(initial.includeStockPanel) }

    NavigationPageWindow(onClose) { handleBack, finishWithExit ->
        Scaffold(
            topBar = {
                AppTopBar(
                    { Text("导出 DXF") },
                    { TextButton(onClick = handleBack) { Text("取消") } },
                    {
                        // All three flags are passed whatever the mode, so a flag hidden by the
                        // current mode keeps its last value; for example, setting ids true and
                        // then switching to mode 1 still exports ids = true.
                        TextButton(onClick = { finishWithExit { onExport(name, DxfOptions(DxfMode.entries[mode], ids, seq, stock)) } }) { Text("导出") }
                    },
                )
            },
        ) { padding ->
            Column(
                Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The name is passed on as typed, with no trimming and no check for an empty value
                // here.
                OutlinedTextField(name, { name = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("文件名") }, supportingText = { Text(".dxf 后缀将自动添加") })
                ChoiceRow("导出内容", mode, listOf("部件位置", "裁切线")) { mode = it }
                // Index 0 shows only the label toggle, and any other index shows the sequence and
                // stock toggles.
                if (mode == 0) {
                    ToggleRow("包含部件标签", ids) { ids = it }
                } else {
                    ToggleRow("包含裁切顺序编号", seq) { seq = it }
                    ToggleRow("包含板材外框", stock) { stock = it }
                }
            }
        }
    }
}
