/*
 * Draws one project of a lazy list as a card whose row either opens the project on tap or acts as
 * a checkbox in selection mode. The class is built once with the list, id collections and shared
 * MutableState holders, and Item is then called per index inside a LazyItemScope. Item picks the
 * project and hands it to ProjectRowContent, which passes those same state holders to helper
 * composables for the headline, status line, leading content and menu items. Toggling writes to
 * selectedIds, and the row's semantics action sets selecting.
 */
package com.belsania.android.projects

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import com.belsania.android.R
import com.belsania.android.data.model.Project
import com.belsania.android.data.model.canDelete

/**
 * chosenIds and busy are plain values fixed at construction, while each MutableState is shared
 * with the caller and read or written during composition and in event handlers.
 */
private class ProjectItemCard(
    val items: List<Project>,
    val chosenIds: List<String>,
    val busy: Set<String>,
    val selectedIds: MutableState<List<String>>,
    val open: (String) -> Unit,
    val selecting: MutableState<Boolean>,
    val removing: MutableState<Boolean>,
    val context: Context,
    val showCreated: MutableState<Boolean>,
    val namingId: MutableState<String?>,
    val copying: MutableState<Boolean>,
    val deleting: MutableState<Project?>,
) {
    /** One project [Card]: a [ListItem] row plus its overflow popup. */
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // Indexes items directly, so an index outside items throws; the caller's item count must
        // stay within items.size.
        val project = items[index]
        // The card and the ListItem use the same surfaceContainerLow colour, so the row's own
        // background does not show as a separate band.
        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)) {
            ProjectRowContent(project)
        }
    }

    @Composable
    private fun ProjectRowContent(project: Project) {
        ListItem(
            colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
            // Selection mode: toggle-selectable rows (undeletable projects
            // disabled). Otherwise: tap opens the project.
            modifier = if (selecting.value) {
                // Disabled when canDelete rejects the project against busy or a removal is
                // running. List plus appends the id and minus drops its first occurrence, e.g. [a,
                // b] with b unchecked becomes [a].
                Modifier.toggleable(
                    value = project.id in chosenIds,
                    enabled = canDelete(project, busy) && !removing.value,
                    role = Role.Checkbox,
                    onValueChange = { checked ->
                        selectedIds.value = if (checked) selectedIds.value + project.id else selectedIds.value - project.id
                    },
                )
            } else {
                Modifier.clickable { open(project.id) }
            }.semantics {
                // Applied in both modes; the passed lambda sets selecting to true, which on
                // recomposition switches this row to toggleable and hides the overflow button.
                projectRowSemantics(project) { selecting.value = true }
            },
            headlineContent = { ProjectHeadline(project) },
            supportingContent = {
                ProjectStatusLine(project, busy, context, selecting, showCreated)
            },
            leadingContent = { ProjectLeadingContent(project, chosenIds, busy, selecting, removing) },
            trailingContent = {
                if (!selecting.value) {
                    // Overflow button and its popup menu.
                    var expanded by remember { mutableStateOf(false) }
                    // The Box gives the DropdownMenu an anchor at the icon button's position.
                    Box(contentAlignment = Alignment.TopStart) {
                        IconButton(onClick = { expanded = true }) {
                            Icon(
                                Icons.Outlined.MoreVert,
                                contentDescription = stringResource(
                                    R.string.content_description_more_options_for,
                                    project.name,
                                ),
                            )
                        }
                        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                            // dismiss is passed so a chosen menu action can close the popup by
                            // resetting expanded.
                            ProjectActionMenuItems(project, namingId, copying, deleting, dismiss = { expanded = false })
                        }
                    }
                }
            },
        )
    }

}
