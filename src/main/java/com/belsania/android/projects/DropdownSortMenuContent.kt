/*
 * Builds the entries of the sort dropdown menu: one that starts multi-select mode, one per sort
 * field, and two that pick which timestamp the subtitle shows. All state comes in as MutableState
 * shared with the caller, so clicks write straight into it. The sort and subtitle choices are also
 * saved to SharedPreferences under "sort" and "subtitle-created". Every entry's click sets sorting
 * to false, which the caller uses as the menu's expanded flag, so the menu closes after any
 * choice.
 */
package com.belsania.android.projects

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.SortByAlpha
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription

/**
 * selectableIds is used only to enable the multi-select entry, so an empty list disables it.
 */
internal class DropdownSortMenuContent(
    private val selectableIds: List<String>,
    private val selecting: MutableState<Boolean>,
    private val selectedIds: MutableState<List<String>>,
    private val focusManager: FocusManager,
    private val sorting: MutableState<Boolean>,
    private val sortMode: MutableState<Int>,
    private val preferences: SharedPreferences,
    private val showCreated: MutableState<Boolean>
) {
    /**
     * Must be called inside a ColumnScope, such as a DropdownMenu body.
     */
    @Composable
    fun ColumnScope.Content() {
        DropdownMenuItem(
            text = { Text("批量管理") },
            onClick = remember(selecting, selectedIds, focusManager) {
                {
                    // Selection mode always starts from an empty selection. The menu is closed and
                    // any focus held elsewhere on screen is cleared.
                    selecting.value = true
                    selectedIds.value = emptyList()
                    sorting.value = false
                    focusManager.clearFocus()
                }
            },
            enabled = selectableIds.isNotEmpty()
        )
        HorizontalDivider()
        // sortMode holds the field index times two, plus one for descending order.
        val names = listOf("创建时间", "更新时间", "项目名称")
        names.forEachIndexed { index: Int, name: String ->
            val checked = sortMode.value / 2 == index
            DropdownMenuItem(
                text = { Text(name) },
                onClick = remember(sortMode, checked, index, preferences) {
                    {
                        // Clicking the checked field flips only the low bit, toggling direction (4
                        // becomes 5 and back). Clicking another field selects it ascending, so
                        // index 1 becomes 2.
                        sortMode.value = if (checked) sortMode.value.xor(1) else index * 2
                        // The stored value is read after the update above, so the saved preference
                        // matches the new mode. apply() writes in the background.
                        preferences.edit().putInt("sort", sortMode.value).apply()
                        sorting.value = false
                    }
                },
                modifier = Modifier.semantics(mergeDescendants = false) {
                    // The spoken state follows the same low-bit rule as the arrow icon: even means
                    // ascending, odd means descending.
                    stateDescription = if (checked) if (sortMode.value % 2 == 0) "已选择，升序" else "已选择，降序" else "未选择"
                },
                leadingIcon = {
                    Icon(
                        Icons.Rounded.SortByAlpha,
                        contentDescription = null,
                        tint = if (checked) MaterialTheme.colorScheme.primary else Color.Unspecified
                    )
                },
                trailingIcon = {
                    if (checked) {
                        Icon(
                            if ((sortMode.value % 2) == 0) Icons.Rounded.ArrowUpward else Icons.Rounded.ArrowDownward,
                            contentDescription = null
                        )
                    }
                }
            )
        }
        HorizontalDivider()
        val options = listOf("显示创建时间", "显示更新时间")
        options.forEachIndexed { index: Int, setting: String ->
            val checked = showCreated.value == (index == 0)
            DropdownMenuItem(
                text = { Text(setting) },
                onClick = remember(showCreated, index, preferences) {
                    {
                        // Picking an option sets the flag rather than toggling it, so clicking the
                        // already checked option leaves it unchanged but still saves and closes
                        // the menu.
                        showCreated.value = index == 0
                        preferences.edit().putBoolean("subtitle-created", showCreated.value)
                            .apply()
                        sorting.value = false
                    }
                },
                modifier = Modifier.semantics(mergeDescendants = false) {
                    stateDescription = if (checked) "已选择" else "未选择"
                },
                leadingIcon = {
                    Icon(Icons.Rounded.Schedule, contentDescription = null,
                        tint = if (checked) MaterialTheme.colorScheme.primary else Color.Unspecified
                    )
                }
            )
        }
    }
}
