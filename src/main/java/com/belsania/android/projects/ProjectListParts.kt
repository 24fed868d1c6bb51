/*
 * Holds the pieces of the project list: empty and no-match cards, the row headline, status line
 * and leading checkbox, the action menu items, row semantics, a self-contained row, a
 * selection-list helper, an accessibility announcer and small icons. Several pieces take shared
 * `MutableState` flags, such as selection mode, removing, the renamed id and the copy flag, which
 * the list screen owns. A menu item writes those flags, and the row pieces read them to switch
 * between normal and selection display.
 */
package com.belsania.android.projects

import android.content.Context
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Sort
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.unit.dp
import com.belsania.android.data.model.Project
import com.belsania.android.data.model.canDelete

/** The empty state before the first project. */
@Composable
fun EmptyProjectsCard() {
    // Shown when there are no projects at all, as opposed to `NoVisibleProjectsCard` for an empty
    // search.
    Column(Modifier.fillMaxWidth().padding(top = 96.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Outlined.Folder, null, tint = MaterialTheme.colorScheme.primary)
        Text("还没有项目", style = MaterialTheme.typography.titleMedium)
        Text("点击右上角的 + 新建第一个项目", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** The search found nothing. */
@Composable
fun NoVisibleProjectsCard() {
    Box(Modifier.fillMaxWidth(), Alignment.TopCenter) {
        Text("未找到匹配项目", Modifier.padding(top = 96.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Long names scroll without end (`Int.MAX_VALUE` iterations) on one line, pausing 1400ms between
 * passes.
 */
@Composable
fun ProjectHeadline(project: Project) {
    Text(
        project.name,
        Modifier.basicMarquee(Int.MAX_VALUE, repeatDelayMillis = 1400, velocity = 27.dp),
        maxLines = 1,
    )
}

@Composable
internal fun ProjectStatusLine(project: Project, busy: Set<String>, context: Context, selecting: MutableState<Boolean>, showCreated: MutableState<Boolean>) {
    // The submitting text is shown only outside selection mode; in selection mode a busy project
    // still shows its subtitle, with the created time when `showCreated` is set.
    Text(if (project.id in busy && !selecting.value) "正在提交…" else projectSubtitle(context, project, showCreated.value), maxLines = 1)
}

@Composable
internal fun ProjectLeadingContent(project: Project, chosenIds: List<String>, busy: Set<String>, selecting: MutableState<Boolean>, removing: MutableState<Boolean>) {
    // The checkbox appears only in selection mode and has no change handler, so taps are handled
    // by the row. It is disabled while a removal runs or when `canDelete` refuses the project.
    if (selecting.value) Checkbox(project.id in chosenIds, null, enabled = canDelete(project, busy) && !removing.value)
}

@Composable
internal fun ProjectActionMenuItems(project: Project, namingId: MutableState<String?>, copying: MutableState<Boolean>, deleting: MutableState<Project?>, dismiss: () -> Unit) {
    // Each item closes the menu first. Rename and copy both set `namingId`, and `copying` decides
    // which action the naming step performs.
    DropdownMenuItem({ Text("重命名") }, { dismiss(); namingId.value = project.id; copying.value = false })
    DropdownMenuItem({ Text("复制") }, { dismiss(); namingId.value = project.id; copying.value = true })
    // Delete only records the project for a confirmation step; nothing is removed here.
    DropdownMenuItem({ Text("删除", color = MaterialTheme.colorScheme.error) }, { dismiss(); deleting.value = project })
}

/** The row reads as the project's name and offers selection mode as an action. */
internal fun SemanticsPropertyReceiver.projectRowSemantics(project: Project, select: () -> Unit) {
    // The whole row is read out as the project's name only.
    contentDescription = project.name
    // Returning true tells accessibility services the action was handled.
    customActions = listOf(CustomAccessibilityAction("多选") { select(); true })
}

@Composable
internal fun ProjectRow(
    project: Project,
    showSelection: Boolean,
    selected: Boolean,
    busy: Boolean,
    onSelectedChange: (Boolean) -> Unit,
    onOpen: () -> Unit,
    onCreated: () -> Unit,
    onNameRequested: () -> Unit,
    onCopyingChange: (Boolean) -> Unit,
    onRemovingChange: (Boolean) -> Unit,
    onDeleteRequested: () -> Unit,
) {
    // The row's subtitle always shows the update time, since it passes false for the created flag.
    val context = LocalContext.current
    // In selection mode the checkbox replaces the delete icon and a tap on the row toggles
    // selection. Otherwise a tap opens the project. While busy, both the checkbox and the delete
    // icon are disabled, but a row tap still works.
    ListItem(
        headlineContent = { ProjectHeadline(project) },
        supportingContent = { Text(projectSubtitle(context, project, false), maxLines = 1) },
        leadingContent = if (showSelection) { { Checkbox(selected, onSelectedChange, enabled = !busy) } } else null,
        trailingContent = if (showSelection) null else { { Icon(Icons.Outlined.Delete, "删除", Modifier.clickable(enabled = !busy, onClick = onDeleteRequested)) } },
        modifier = Modifier.clickable { if (showSelection) onSelectedChange(!selected) else onOpen() },
    )
}

/**
 * Adding is idempotent and removing drops the id. For example, ["a"] with ("a", true) stays ["a"],
 * and with ("a", false) becomes [].
 */
internal fun List<String>.withProjectSelection(id: String, selected: Boolean): List<String> =
    if (selected) (this + id).distinct() else this - id

/** Speaks the message through accessibility services, where one is on. */
internal fun Context.announce(message: String) {
    // Returns quietly when the service is unavailable.
    val manager = getSystemService(AccessibilityManager::class.java) ?: return
    // Sending an event while accessibility is off would throw, so disabled services are skipped.
    if (!manager.isEnabled) return
    // An announcement event carries the message in its text list, which screen readers speak.
    manager.sendAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT).apply { text.add(message) })
}

/**
 * Small shared icons and text for the list's top bar and selection mode; each icon carries a
 * content description for screen readers.
 */
@Composable internal fun BatchIcon() = Icon(Icons.Outlined.Delete, "删除所选")
@Composable internal fun FinishText() = Text("完成")
@Composable internal fun SortIcon() = Icon(Icons.AutoMirrored.Outlined.Sort, "排序")
@Composable internal fun CreateIcon() = Icon(Icons.Outlined.Add, "新建")
