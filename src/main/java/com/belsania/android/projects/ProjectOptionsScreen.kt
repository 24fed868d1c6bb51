/*
 * Renders a scrollable settings form for one project and reports every change through the change
 * callback; it never mutates the project itself. Option edits go through the local update helper,
 * which swaps a new options value into the project input. Name, note, trim size and kerf are
 * edited in one shared dialog, chosen by the string key held in edit. A separate confirmation
 * dialog, driven by resetting, restores default options.
 */
package com.belsania.android.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belsania.android.data.model.Options
import com.belsania.android.data.model.Project
import com.belsania.android.ui.components.ChoiceRow
import com.belsania.android.ui.components.Field
import com.belsania.android.ui.components.SettingRow
import com.belsania.android.ui.components.ToggleRow
import com.belsania.android.ui.components.units

@Composable
internal fun OptionsScreen(project: Project, change: (Project) -> Unit) {
    // Saveable, so an open reset confirmation survives recreation such as rotation.
    val resetting = rememberSaveable { mutableStateOf(false) }
    // Plain remember, unlike resetting: an open edit dialog and its draft are lost on recreation.
    // The value is null when closed, else one of "name", "note", "trim" or "kerf".
    val edit = remember { mutableStateOf<String?>(null) }
    // All option rows go through this helper, so each change builds a fresh project from the
    // current options captured in o.
    fun update(options: Options) = change(project.edited(input = project.input.copy(options = options)))
    val o = project.input.options
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Card(colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surfaceContainerLow)) {
            Column {
                SettingRow("项目名称", project.name) { edit.value = "name" }; SettingRow("项目备注", project.note) { edit.value = "note" }
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Card(colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surfaceContainerLow)) {
                ChoiceRow("单位", o.units, units) { update(o.copy(units = it)) }
            }
            Text(
                "更改单位不会自动换算已有数字。",
                Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
        Card(colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surfaceContainerLow)) {
            Column {
                ChoiceRow("优化优先级", o.optimizationPriority, listOf("最少余料面积", "最少裁切次数")) { update(o.copy(optimizationPriority = it)) }
                // The row shows an index but stores the level number. For example, level 15 shows
                // index 1, and picking index 2 stores 100. A stored level not in the list makes
                // indexOf return -1, which is coerced to 0 so the first choice is shown.
                val levels = listOf(5, 15, 100); ChoiceRow("优化级别", levels.indexOf(o.optimizationLevel).coerceAtLeast(0), listOf("快速", "均衡", "充分")) { update(o.copy(optimizationLevel = levels[it])) }
                ChoiceRow("裁切方向偏好", o.cutOrientationPreference, listOf("最佳", "优先沿宽度", "优先沿长度")) { update(o.copy(cutOrientationPreference = it)) }
                SettingRow("最小裁边尺寸", o.minTrimDimension) { edit.value = "trim" }
                SettingRow("锯缝厚度", o.cutThickness) { edit.value = "kerf" }
                ToggleRow("优先使用单张板材", o.useSingleStockUnit) { update(o.copy(useSingleStockUnit = it)) }
            }
        }
        Card(colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surfaceContainerLow)) {
            ToggleRow("合并相同排样方案", o.stackLayouts) { update(o.copy(stackLayouts = it)) }
        }
        Card(colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surfaceContainerLow)) {
            TextButton({ resetting.value = true }, Modifier.fillMaxWidth()) { Text("重置优化设置") }
        }
    }
    // Confirming replaces the whole options object with Options(), so units and the layout-merge
    // toggle are reset along with the optimization fields.
    if (resetting.value) AlertDialog(
        { resetting.value = false },
        { TextButton({ update(Options()); resetting.value = false }) { Text("重置") } },
        dismissButton = { TextButton({ resetting.value = false }) { Text("取消") } },
        title = { Text("重置优化设置") },
        text = { Text("确定要将设置重置为默认值吗？") })
    edit.value?.let { key ->
        val value = remember(key) { mutableStateOf(if (key == "name") project.name else if (key == "note") project.note else if (key == "trim") o.minTrimDimension else o.cutThickness) }
        AlertDialog(
            { edit.value = null },
            {
                TextButton({
                    // Name and note go through project.edited directly, while trim and kerf go
                    // through update. Any key other than these falls through to cutThickness.
                    if (key == "name") change(project.edited(name = value.value))
                    else if (key == "note") change(project.edited(note = value.value))
                    else update(if (key == "trim") o.copy(minTrimDimension = value.value) else o.copy(cutThickness = value.value))
                    // The dialog closes only after the change is reported. Cancel and dismiss drop
                    // the draft without calling change.
                    edit.value = null
                }) { Text("保存") }
            },
            dismissButton = { TextButton({ edit.value = null }) { Text("取消") } },
            title = { Text(if (key == "name") "项目名称" else if (key == "note") "项目备注" else if (key == "trim") "最小裁边尺寸" else "锯缝厚度") },
            text = { Field(if (key == "name") "项目名称" else "内容", value.value, key in listOf("trim", "kerf"), onChange = { value.value = it }) })
    }
}
