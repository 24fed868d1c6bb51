/*
 * Renders the project list as a lazy column inside a Box, showing a placeholder card when nothing
 * can be listed and one row per visible project otherwise. All state lives with the caller: each
 * row reads its selected and busy flags from the passed-in id collections. Every user action is
 * sent back out through the setter callbacks, so the composable holds no state of its own.
 */
package com.belsania.android.projects

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.belsania.android.data.model.Project

@Composable
private fun BoxScope.ProjectListBoxContent(
    projects: List<Project>,
    visibleProjects: List<Project>,
    selecting: Boolean,
    chosenIds: List<String>,
    busy: Set<String>,
    onSelectedIdsChange: (List<String>) -> Unit,
    onOpen: (String) -> Unit,
    context: Context,
    onShowCreatedChange: (Boolean) -> Unit,
    onNameTarget: (String?) -> Unit,
    onCopyingChange: (Boolean) -> Unit,
    onRemovingChange: (Boolean) -> Unit,
    onDeleteTarget: (Project?) -> Unit
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("project-list"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Placeholder card when there are no projects at all, or none pass the current filter
        when {
            // The full list is checked first, so an empty catalogue never shows the filter card;
            // when both lists are non-empty, no placeholder item is added.
            projects.isEmpty() -> item { EmptyProjectsCard() }
            visibleProjects.isEmpty() -> item { NoVisibleProjectsCard() }
        }

        // Rows are keyed by project id, so ids must be unique within visibleProjects or LazyColumn
        // throws. The keys keep each row's state attached to its project when the list reorders or
        // is filtered.
        items(
            items = visibleProjects,
            key = { it.id }
        ) { project ->
            ProjectRow(
                project = project,
                showSelection = selecting,
                selected = project.id in chosenIds,
                busy = project.id in busy,
                onSelectedChange = { isSelected ->
                    onSelectedIdsChange(chosenIds.withProjectSelection(project.id, isSelected))
                },
                onOpen = { onOpen(project.id) },
                onCreated = {
                    context.announce("项目已创建")
                    onShowCreatedChange(true)
                },
                onNameRequested = { onNameTarget(project.id) },
                onCopyingChange = onCopyingChange,
                onRemovingChange = onRemovingChange,
                onDeleteRequested = { onDeleteTarget(project) }
            )
        }
    }
}
