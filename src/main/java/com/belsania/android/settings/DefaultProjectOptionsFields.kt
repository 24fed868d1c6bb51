/*
 * Renders a column of rows for default project options, each bound to one field of the given
 * Options, with editable passed as enabled to every row. Choice and toggle rows call updateOptions
 * with a copy of options where only that field changes, along with defaults, revision, editable,
 * scope, pending, model, owner and editBase. The two numeric rows instead call beginEdit with
 * defaults, revision and editBase, then store a key in editingNumber. Entering the value is left
 * to code that reads that shared state.
 */
package com.belsania.android.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belsania.android.data.model.Options
import com.belsania.android.library.LibraryViewModel
import com.belsania.android.ui.components.ChoiceRow
import com.belsania.android.ui.components.SettingRow
import com.belsania.android.ui.components.ToggleRow
import com.belsania.android.ui.components.units
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.DefaultProjectOptionsFields(
    options: Options,
    editable: Boolean,
    revision: Long,
    scope: CoroutineScope,
    model: LibraryViewModel,
    owner: String,
    editBase: MutableState<Pair<ProjectDefaults, Long>?>,
    defaults: ProjectDefaults,
    editingNumber: MutableState<String?>,
    pending: MutableState<Boolean>,
) {
    Column {
        // Each copy call replaces one field and keeps the rest of options as they were when
        // rendered.
        ChoiceRow(
            "单位",
            options.units,
            units,
            enabled = editable,
        ) { value ->
            updateOptions(defaults, revision, editable, scope, pending, model, owner, editBase, options.copy(units = value))
        }
        SettingRow(
            "锯缝厚度",
            options.cutThickness,
            enabled = editable,
        ) {
            // beginEdit runs before the key is set, so editBase is handled before editingNumber
            // names the field.
            beginEdit(defaults, revision, editBase)
            editingNumber.value = "kerf"
        }
        ChoiceRow(
            "优化优先级",
            options.optimizationPriority,
            listOf("最少余料面积", "最少裁切次数"),
            enabled = editable,
        ) { value ->
            updateOptions(
                defaults,
                revision,
                editable,
                scope,
                pending,
                model,
                owner,
                editBase,
                options.copy(optimizationPriority = value),
            )
        }
        // The choice index maps to one of these optimization level values
        val levelIndex = listOf(5, 15, 100).indexOf(options.optimizationLevel).coerceAtLeast(0)
        // A stored level that is not in the list gives indexOf -1, which is coerced to 0, so level
        // 50 shows as the first choice while 15 shows as index 1.
        ChoiceRow(
            "优化级别",
            levelIndex,
            listOf("快速", "均衡", "充分"),
            enabled = editable,
        ) { selectedIndex ->
            val level = listOf(5, 15, 100)[selectedIndex]
            updateOptions(
                defaults,
                revision,
                editable,
                scope,
                pending,
                model,
                owner,
                editBase,
                options.copy(optimizationLevel = level),
            )
        }
        ChoiceRow(
            "裁切方向偏好",
            options.cutOrientationPreference,
            listOf("最佳", "优先沿宽度", "优先沿长度"),
            enabled = editable,
        ) { value ->
            updateOptions(
                defaults,
                revision,
                editable,
                scope,
                pending,
                model,
                owner,
                editBase,
                options.copy(cutOrientationPreference = value),
            )
        }
        SettingRow(
            "最小裁边尺寸",
            options.minTrimDimension,
            enabled = editable,
        ) {
            // Same order as the kerf row, with the key trim.
            beginEdit(defaults, revision, editBase)
            editingNumber.value = "trim"
        }
        // The toggle's Boolean goes straight into useSingleStockUnit.
        ToggleRow("优先使用单张板材", options.useSingleStockUnit, enabled = editable) { value ->
            updateOptions(
                defaults,
                revision,
                editable,
                scope,
                pending,
                model,
                owner,
                editBase,
                options.copy(useSingleStockUnit = value),
            )
        }
    }
}
