/*
 * Renders the top bar's action buttons, choosing one of two sets from the selecting flag. In
 * selection mode it shows a batch button and a finish button. Otherwise it shows a sort button
 * that opens a dropdown filled by DropdownSortMenuContent, and a create button. The state holders
 * are shared with the caller and passed on to the menu content, so the menu can itself switch on
 * selection mode and close itself by clearing sorting.
 */
package com.belsania.android.projects

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusManager

/**
 * The top bar actions.
 */
internal class TopBarActions(
    private val chosenIds: List<String>,
    private val selecting: MutableState<Boolean>,
    private val selectedIds: MutableState<List<String>>,
    private val canCreate: Boolean,
    private val creating: MutableState<Boolean>,
    private val onLoginRequired: () -> Unit,
    private val removing: MutableState<Boolean>,
    private val batchConfirmation: MutableState<List<String>?>,
    private val sorting: MutableState<Boolean>,
    private val selectableIds: List<String>,
    private val focusManager: FocusManager,
    private val sortMode: MutableState<Int>,
    private val preferences: SharedPreferences,
    private val showCreated: MutableState<Boolean>
) {
    @Composable
    fun RowScope.Content() {
        if (selecting.value) {
            // Enabled only when at least one id is chosen and no removal is in progress.
            IconButton(
                onClick = remember(chosenIds) {
                    {
                        // Only records the chosen ids in batchConfirmation; nothing is removed
                        // here.
                        batchConfirmation.value = chosenIds
                    }
                },
                enabled = chosenIds.isNotEmpty() && !removing.value
            ) {
                BatchIcon()
            }

            // Leaves selection mode and drops the current selection. It is disabled while removing
            // is true.
            TextButton(
                onClick = remember(selecting, selectedIds) {
                    {
                        selecting.value = false
                        selectedIds.value = emptyList()
                    }
                },
                enabled = !removing.value
            ) { FinishText() }
        } else {
            // The Box gives the DropdownMenu the sort button as its anchor, so the menu opens at
            // that button.
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(
                    onClick = remember { {
                        sorting.value = true
                    } }
                ) { SortIcon() }
                DropdownMenu(
                    expanded = sorting.value,
                    onDismissRequest = remember { {
                        sorting.value = false
                    } }
                ) {
                    // The menu content object is rebuilt only when one of these keys changes. The
                    // lists are compared by equality.
                    remember(
                        selectableIds, selecting, selectedIds, focusManager, sorting, sortMode,
                        preferences, showCreated
                    ) {
                        DropdownSortMenuContent(
                            selectableIds, selecting, selectedIds, focusManager, sorting, sortMode,
                            preferences, showCreated
                        )
                    }.apply { Content() }
                }
            }
            IconButton(
                onClick = remember(canCreate, creating, onLoginRequired) {
                    {
                        // Without create permission, the click runs the caller's onLoginRequired
                        // callback instead of setting creating.
                        if (canCreate) {
                            creating.value = true
                        } else {
                            onLoginRequired()
                        }
                    }
                }
            ) {
                CreateIcon()
            }
        }
    }
}
