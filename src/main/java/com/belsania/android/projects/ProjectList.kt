/*
 * Renders the project list screen in Jetpack Compose: a top bar whose buttons switch between
 * normal, search and multi-select modes, an optional search field, the list inside an optional
 * pull-to-refresh box, and the dialogs for creating, renaming, copying and deleting projects.
 * Projects arrive as a parameter; this code sorts them with sortProjects and filters them by the
 * search text. Every change goes back through the create, rename, duplicate, delete and deleteMany
 * callbacks, and the list is never edited here. Screen state lives in Compose state, and the sort
 * order and subtitle choice are also written to a private SharedPreferences file. projectSubtitle
 * builds each row's second line from a timestamp and the project's note.
 */
package com.belsania.android.projects

import android.content.Context
import android.text.format.DateFormat
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DoneAll
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belsania.android.data.model.Project
import com.belsania.android.data.model.canDelete
import com.belsania.android.ui.components.AppTopBar
import com.belsania.android.ui.components.Field
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import kotlinx.coroutines.launch

/**
 * The caller owns the data. Ids in busy disable a row's delete item and are passed to canDelete,
 * which decides which rows can be selected. loading disables the add button and defaults to true.
 * deleteMany must return true before the batch dialog and the selection close. Leaving onRefresh
 * null removes pull-to-refresh, and emptyContent is drawn below the list area on every
 * composition, whether or not the list is empty.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun ProjectList(
    projects: List<Project>,
    create: (String) -> Unit,
    delete: (String) -> Unit,
    deleteMany: suspend (List<String>) -> Boolean,
    busy: Set<String>,
    rename: (String, String) -> Unit,
    duplicate: (String, String) -> Unit,
    loading: Boolean = true,
    onOpenSettings: () -> Unit = {},
    refreshing: Boolean = false,
    onRefresh: (() -> Unit)? = null,
    emptyContent: @Composable () -> Unit = {},
    open: (String) -> Unit,
) {
    val context = LocalContext.current
    val focus = LocalFocusManager.current
    // Only deleting, batchDeleting, deletingSelection and toolsOpen use plain remember, so they
    // reset when the activity is recreated. The search, selection, rename, copy and add state is
    // saved.
    var deleting by remember { mutableStateOf<Project?>(null) }
    // Holds the id of the project in the rename or copy dialog, and copying decides which of the
    // two the dialog performs. The dialog shows only while this id still matches a project in
    // projects.
    var renaming by rememberSaveable { mutableStateOf<String?>(null) }
    var copying by rememberSaveable { mutableStateOf(false) }
    var multiSelect by rememberSaveable { mutableStateOf(false) }
    // May hold ids that the search hides or that are no longer deletable. Every read goes through
    // validSelected, so such ids are neither counted nor deleted, but they take effect again if
    // they become visible and deletable.
    var selectedIds by rememberSaveable { mutableStateOf(emptyList<String>()) }
    var batchDeleting by remember { mutableStateOf<List<String>?>(null) }
    var deletingSelection by remember { mutableStateOf(false) }
    var searchText by rememberSaveable { mutableStateOf("") }
    var searching by rememberSaveable { mutableStateOf(false) }
    var adding by rememberSaveable { mutableStateOf(false) }
    var toolsOpen by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Each menu pick writes the sort order and the subtitle choice here, but they are read back
    // only as initial values. After recreation the saved Compose state takes over, and on a fresh
    // start the stored preferences are used.
    val prefs = remember(context) { context.getSharedPreferences("project-list", Context.MODE_PRIVATE) }
    // Stored sort values outside 0..5 fall back to the default order.
    var order by rememberSaveable { mutableStateOf(prefs.getInt("sort", 3).let { if (it in 0..5) it else 3 }) }
    var showCreated by rememberSaveable { mutableStateOf(prefs.getBoolean("subtitle-created", false)) }
    // order packs two choices, as the menu's radio buttons show. order / 2 picks the key (0
    // created, 1 modified, 2 name) and the low bit picks the direction (0 ascending, 1
    // descending). The default 3 is therefore modified time descending, and 0..5 covers every
    // pair. The sorted list is cached until projects or order change.
    val ordered = remember(projects, order) { sortProjects(projects, order) }
    // Filtering applies only while the search field is open and keeps the sorted order. The query
    // is trimmed and compared case-insensitively, and a blank query matches every project because
    // every string contains the empty string.
    val filtered = if (searching) {
        val query = searchText.trim()
        ordered.filter { it.name.contains(query, ignoreCase = true) }
    } else {
        ordered
    }
    // Only rows that are visible after filtering and pass canDelete are selectable. Hiding a row
    // with the search also removes it from the count, from select-all and from batch delete.
    val selectableIds = filtered.filter { canDelete(it, busy) }.map { it.id }
    // For example, if selectedIds is [a, b, a] and b is filtered out, this gives [a]: distinct
    // keeps the first occurrence in order.
    val validSelected = selectedIds.filter { it in selectableIds }.distinct()
    // Looks the id up in the full list rather than the filtered one, so an open dialog survives a
    // change to the search but disappears once the project is gone from projects.
    fun targetProject() = projects.firstOrNull { it.id == renaming }
    // Needs a non-empty selectable list. With nothing selectable, the select-all button sets the
    // selection to that empty list, which has the same effect as clearing it.
    val allSelected = selectableIds.isNotEmpty() && validSelected.size == selectableIds.size

    // Clearing the text as well as hiding the field shows the unfiltered list at once and starts
    // the next search empty.
    fun closeSearch() {
        searchText = ""
        searching = false
        focus.clearFocus()
    }
    // Also clears the stored ids, so the next long press or 多选 starts from a fresh selection
    // instead of adding to old ids.
    fun closeSelection() {
        multiSelect = false
        selectedIds = emptyList()
    }
    // Back is intercepted only in search or multi-select mode, and when both are active
    // multi-select is left first. While a batch delete runs, the press is consumed and changes
    // nothing, so the dialog and selection stay as they are until deleteMany returns.
    BackHandler(enabled = searching || multiSelect) {
        if (!deletingSelection) {
            if (multiSelect) closeSelection() else closeSearch()
        }
    }

    Column(Modifier.fillMaxSize()) {
        AppTopBar(
            title = { Text(if (multiSelect) "已选 ${validSelected.size} 项" else "下料宝") },
            navigationIcon = {
                if (multiSelect) {
                    // Toggles between every selectable row and none. It writes selectableIds
                    // rather than validSelected, so stored ids that are hidden or not deletable
                    // are dropped.
                    IconButton(
                        onClick = { if (allSelected) selectedIds = emptyList() else selectedIds = selectableIds },
                        enabled = !deletingSelection,
                    ) { Icon(Icons.Outlined.DoneAll, "全选", Modifier.size(22.dp)) }
                } else if (searching) {
                    IconButton(onClick = ::closeSearch) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, "关闭", Modifier.size(22.dp))
                    }
                } else {
                    // Opening search also leaves multi-select. Multi-select can still start again
                    // during a search through a long press or the row menu, and the search field
                    // is then disabled.
                    IconButton(onClick = {
                        searching = true
                        closeSelection()
                    }) { Icon(Icons.Outlined.Search, "搜索", Modifier.size(22.dp)) }
                }
            },
            actions = {
                if (multiSelect) {
                    // Takes a snapshot of the current valid selection for the confirmation dialog,
                    // so later selection changes do not alter which ids the dialog deletes.
                    IconButton(
                        onClick = { batchDeleting = validSelected },
                        enabled = !deletingSelection && validSelected.isNotEmpty(),
                    ) { Icon(Icons.Outlined.Delete, "删除", Modifier.size(22.dp)) }
                    IconButton(
                        onClick = ::closeSelection,
                        enabled = !deletingSelection,
                    ) { Icon(Icons.Outlined.Close, "取消", Modifier.size(22.dp)) }
                } else {
                    // Creating stays disabled while loading is true, which is the default when the
                    // caller passes nothing.
                    IconButton(
                        onClick = { adding = true },
                        enabled = !loading,
                    ) { Icon(Icons.Outlined.Add, "新建", Modifier.size(22.dp)) }
                    Box {
                        IconButton(onClick = { toolsOpen = true }) {
                            Icon(Icons.Outlined.MoreVert, "更多", Modifier.size(22.dp))
                        }
                        DropdownMenu(toolsOpen, { toolsOpen = false }) {
                            DropdownMenuItem(
                                { Text("设置") },
                                { toolsOpen = false; onOpenSettings() },
                                leadingIcon = { Icon(Icons.Outlined.Settings, null) },
                            )
                            HorizontalDivider()
                            // Picking a key also resets the direction. Modified time sets 3
                            // (descending), while name and created time set 4 and 0 (ascending).
                            DropdownMenuItem(
                                { Text("按修改时间") },
                                {
                                    order = 3
                                    prefs.edit().putInt("sort", order).apply()
                                    toolsOpen = false
                                },
                                leadingIcon = { RadioButton(order / 2 == 1, null) },
                            )
                            DropdownMenuItem(
                                { Text("按名称") },
                                {
                                    order = 4
                                    prefs.edit().putInt("sort", order).apply()
                                    toolsOpen = false
                                },
                                leadingIcon = { RadioButton(order / 2 == 2, null) },
                            )
                            DropdownMenuItem(
                                { Text("按创建时间") },
                                {
                                    order = 0
                                    prefs.edit().putInt("sort", order).apply()
                                    toolsOpen = false
                                },
                                leadingIcon = { RadioButton(order / 2 == 0, null) },
                            )
                            HorizontalDivider()
                            DropdownMenuItem(
                                { Text("升序") },
                                {
                                    // Clearing the low bit keeps the key and sorts ascending, so 3
                                    // becomes 2. The 降序 item sets the bit, so 4 becomes 5. Both
                                    // results stay inside the 0..5 range checked on load.
                                    order = order and 1.inv()
                                    prefs.edit().putInt("sort", order).apply()
                                    toolsOpen = false
                                },
                                leadingIcon = { RadioButton(order and 1 == 0, null) },
                            )
                            DropdownMenuItem(
                                { Text("降序") },
                                {
                                    order = order or 1
                                    prefs.edit().putInt("sort", order).apply()
                                    toolsOpen = false
                                },
                                leadingIcon = { RadioButton(order and 1 == 1, null) },
                            )
                            HorizontalDivider()
                            // This choice only changes which timestamp projectSubtitle formats. It
                            // does not affect the sort order.
                            DropdownMenuItem(
                                { Text("显示创建时间") },
                                {
                                    showCreated = true
                                    prefs.edit().putBoolean("subtitle-created", true).apply()
                                    toolsOpen = false
                                },
                                leadingIcon = { RadioButton(showCreated, null) },
                            )
                            DropdownMenuItem(
                                { Text("显示更新时间") },
                                {
                                    showCreated = false
                                    prefs.edit().putBoolean("subtitle-created", false).apply()
                                    toolsOpen = false
                                },
                                leadingIcon = { RadioButton(!showCreated, null) },
                            )
                        }
                    }
                }
            },
        )
        // The field can be edited only outside multi-select. Each change to searchText recomputes
        // filtered on the next composition, with no delay.
        if (searching) {
            OutlinedTextField(
                searchText,
                { searchText = it },
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                enabled = !multiSelect,
                placeholder = { Text("搜索") },
                trailingIcon = {
                    if (searchText.isNotEmpty()) IconButton(
                        onClick = { searchText = "" },
                        enabled = !multiSelect,
                    ) { Icon(Icons.Outlined.Close, "清空", Modifier.size(18.dp)) }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { focus.clearFocus() }),
                singleLine = true,
            )
        }
        // Declared as a local composable so one body serves both the plain box and the
        // pull-to-refresh box below. An empty projects list is checked first, so the no-results
        // card appears only when projects exist but none match the search.
        @Composable
        fun Content() = when {
            projects.isEmpty() -> EmptyProjectsCard()
            filtered.isEmpty() -> NoVisibleProjectsCard()
            else -> LazyColumn(
                Modifier.fillMaxSize().navigationBarsPadding(),
                contentPadding = PaddingValues(bottom = 88.dp),
            ) {
                // Keying by project id keeps each row's remembered state, such as an open menu,
                // attached to the same project when the order or the filter changes.
                items(filtered, key = { it.id }, contentType = { "project" }) { project ->
                    val selected = project.id in validSelected
                    // Computed once for each combination of project, showCreated and context. The
                    // today and yesterday labels are fixed when it is computed and change only
                    // when one of those keys changes.
                    val subtitle = remember(project, showCreated, context) {
                        projectSubtitle(context, project, showCreated)
                    }
                    ListItem(
                        headlineContent = { ProjectHeadline(project) },
                        supportingContent = { Text(subtitle, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        leadingContent = if (multiSelect) {
                            {
                                // Disabled for rows that fail canDelete and during a batch delete,
                                // so such rows show unchecked and cannot be toggled.
                                Checkbox(
                                    selected,
                                    {
                                        selectedIds = if (selected) selectedIds - project.id else selectedIds + project.id
                                    },
                                    enabled = !deletingSelection && canDelete(project, busy),
                                )
                            }
                        } else null,
                        trailingContent = {
                            if (!multiSelect) Box {
                                // Each row has its own menu state, and because rows are keyed by
                                // project id that state follows the project.
                                var menuOpen by remember { mutableStateOf(false) }
                                IconButton(onClick = { menuOpen = true }) {
                                    Icon(Icons.Outlined.MoreVert, "更多", Modifier.size(18.dp))
                                }
                                DropdownMenu(menuOpen, { menuOpen = false }) {
                                    // Rename and copy share one dialog. Setting both renaming and
                                    // copying here decides its title, its default name and which
                                    // callback runs.
                                    DropdownMenuItem({ Text("重命名") }, {
                                        menuOpen = false
                                        renaming = project.id
                                        copying = false
                                    })
                                    DropdownMenuItem({ Text("复制") }, {
                                        menuOpen = false
                                        renaming = project.id
                                        copying = true
                                    })
                                    // Starts a fresh selection with only this row, even if it
                                    // fails canDelete. An id that fails canDelete is then ignored
                                    // by validSelected.
                                    DropdownMenuItem({ Text("多选") }, {
                                        menuOpen = false
                                        multiSelect = true
                                        selectedIds = listOf(project.id)
                                    })
                                    // Enabled whenever the id is not in busy. This check is
                                    // separate from the canDelete check used for selection.
                                    DropdownMenuItem(
                                        { Text("删除", color = MaterialTheme.colorScheme.error) },
                                        { menuOpen = false; deleting = project },
                                        enabled = project.id !in busy,
                                    )
                                }
                            }
                        },
                        modifier = Modifier.combinedClickable(
                            onClick = {
                                if (multiSelect) {
                                    // In multi-select a tap only toggles selection and never opens
                                    // the project. Rows that fail canDelete ignore the tap.
                                    if (canDelete(project, busy)) {
                                        selectedIds = if (selected) selectedIds - project.id else selectedIds + project.id
                                    }
                                } else {
                                    open(project.id)
                                }
                            },
                            onLongClick = {
                                if (!multiSelect && canDelete(project, busy)) {
                                    // selectedIds is empty at this point, because every path that
                                    // turns multi-select off also clears it. The long-pressed row
                                    // therefore becomes the only selected row.
                                    multiSelect = true
                                    selectedIds = selectedIds + project.id
                                }
                            },
                        ),
                    )
                }
            }
        }
        // weight(1f) gives the list the column height left after the top bar and search field, and
        // emptyContent sits below it at its own size. Without onRefresh a plain box is used, so
        // there is no pull gesture.
        if (onRefresh == null) Box(Modifier.weight(1f).fillMaxWidth(), Alignment.TopStart) { Content() }
        else PullToRefreshBox(
            refreshing,
            {
                // Pulls are ignored in multi-select, during a batch delete and while a refresh is
                // already running. The indicator follows only the refreshing flag passed in by the
                // caller.
                if (!multiSelect && !deletingSelection && !refreshing) onRefresh()
            },
            Modifier.weight(1f).fillMaxWidth(),
        ) { Content() }
        emptyContent()
    }

    // Stays open until deleteMany returns true. On false, deletingSelection resets and the dialog
    // stays open with its buttons enabled, so the same ids can be retried or cancelled. Dismissing
    // the dialog is blocked while the call runs.
    batchDeleting?.let { ids ->
        AlertDialog(
            onDismissRequest = { if (!deletingSelection) batchDeleting = null },
            confirmButton = {
                TextButton(onClick = {
                    deletingSelection = true
                    scope.launch {
                        // Runs in the composition's coroutine scope, so leaving the screen cancels
                        // the call.
                        val ok = deleteMany(ids)
                        deletingSelection = false
                        if (ok) {
                            batchDeleting = null
                            multiSelect = false
                            selectedIds = emptyList()
                        }
                    }
                }, enabled = !deletingSelection) {
                    if (deletingSelection) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    else Text("删除")
                }
            },
            dismissButton = { TextButton({ batchDeleting = null }, enabled = !deletingSelection) { Text("取消") } },
            title = { Text("删除 ${ids.size} 个项目？") },
            text = { Text("删除后，这些项目及其材料将从本地移除。") },
        )
    }

    if (adding) {
        // Declared inside the if, so the typed name is dropped whenever the dialog closes, and
        // each new dialog starts blank.
        var name by rememberSaveable { mutableStateOf("") }
        // The name is trimmed before create is called, and confirm stays disabled while the name
        // is blank. create therefore never receives an empty or whitespace-only name.
        AlertDialog(
            { adding = false },
            confirmButton = {
                TextButton({ create(name.trim()); adding = false }, enabled = name.isNotBlank()) { Text("创建") }
            },
            dismissButton = { TextButton({ adding = false }) { Text("取消") } },
            title = { Text("新建项目") },
            text = { Field("项目名称", name) { name = it } },
        )
    }

    targetProject()?.let { project ->
        val defaultName = remember(project.id, copying, projects) {
            if (!copying) project.name else {
                // A copy takes the first "name(n)" not used by another project.
                var suffix = 1
                // For example, copying "Box" when "Box(1)" exists but "Box(2)" does not gives
                // "Box(2)". Copying "Box(1)" itself gives "Box(1)(1)" unless that name is taken.
                while (projects.any { it.name == "${project.name}($suffix)" }) suffix += 1
                "${project.name}($suffix)"
            }
        }
        // Keyed only on project id and copying. Switching between rename and copy, or to another
        // project, resets the field, but a change to projects that alters defaultName keeps the
        // user's text.
        var name by rememberSaveable(project.id, copying) { mutableStateOf(defaultName) }
        AlertDialog(
            { renaming = null },
            confirmButton = {
                TextButton({
                    // Both callbacks receive the trimmed name, and the dialog closes at once
                    // without waiting for any result.
                    if (copying) duplicate(project.id, name.trim()) else rename(project.id, name.trim())
                    renaming = null
                }, enabled = name.isNotBlank()) { Text(if (copying) "复制" else "保存") }
            },
            dismissButton = { TextButton({ renaming = null }) { Text("取消") } },
            title = { Text(if (copying) "复制项目" else "重命名项目") },
            text = { Field("项目名称", name) { name = it } },
        )
    }

    // Holds the Project captured when the menu item was tapped, so the dialog keeps showing that
    // name even if the list changes while it is open. delete receives only the id.
    deleting?.let { project ->
        AlertDialog(
            { deleting = null },
            confirmButton = {
                TextButton({ delete(project.id); deleting = null }) { Text("删除") }
            },
            dismissButton = { TextButton({ deleting = null }) { Text("取消") } },
            title = { Text("删除项目？") },
            text = { Text(project.name) },
        )
    }
}

/**
 * Reads createdAt or updatedAt as epoch milliseconds in the device's default time zone and formats
 * it with the user's date and time settings through DateFormat. Today shows only the time,
 * yesterday adds a prefix, and any other day, including a future one, shows the full date. A
 * non-blank note follows after two spaces, as in "14:05  steel frame".
 */
internal fun projectSubtitle(context: Context, project: Project, showCreated: Boolean): String {
    val timestamp = if (showCreated) project.createdAt else project.updatedAt
    val date = Date(timestamp)
    val zone = ZoneId.systemDefault()
    // Both values come from the same timestamp. The Date is what DateFormat formats, and the
    // LocalDate only chooses the branch below.
    val day = Instant.ofEpochMilli(timestamp).atZone(zone).toLocalDate()
    val today = LocalDate.now(zone)
    val time = DateFormat.getTimeFormat(context).format(date)
    val stamp = when (day) {
        today -> time
        // For example, a timestamp at 23:30 on the previous local day gives the prefix plus the
        // formatted time, while one just after midnight today gives only the time.
        today.minusDays(1) -> "昨天 $time"
        else -> "${DateFormat.getDateFormat(context).format(date)} $time"
    }
    return if (project.note.isBlank()) stamp else "$stamp  ${project.note}"
}
