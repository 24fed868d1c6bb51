/*
 * Shows the draft's cutThickness in a settings row; a click only sets editingKerf to true, so
 * opening an editor depends on whatever observes that flag.
 */
package com.belsania.android.projects

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.belsania.android.data.model.Project
import com.belsania.android.ui.components.SettingRow

@Composable
internal fun LazyItemScope.ProjectKerfRowItem(
    draft: MutableState<Project>,
    editingKerf: MutableState<Boolean>,
) {
    SettingRow("切割 / 锯片 / 锯缝厚度", draft.value.input.options.cutThickness) {
        editingKerf.value = true
    }
}
