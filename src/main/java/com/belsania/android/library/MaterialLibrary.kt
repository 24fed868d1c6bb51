/*
 * Shows one synced library as a list: materials, or edge bands when `importPrefix` is
 * "edge-library". The list comes from `LibraryViewModel` state under a kind key and is refreshed
 * whenever the owner or kind changes. In pick mode a tap hands the entry to `select`. In editable
 * mode entries are added through a dialog and deleted with an icon. Every change rewrites the
 * whole name list against the document's revision, and sync status and failures are drawn by
 * helper composables.
 */
package com.belsania.android.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belsania.android.settings.SettingsPage
import com.belsania.android.ui.components.Field
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * A library of names, materials or edge bands ([importPrefix] "edge-library"), synced per account.
 * Picking an entry hands its name to [select]; the first entry, labelled [libraryNounPlural],
 * means none: "DEFAULT_MATERIAL" for materials, blank for edge bands. With [editable] (from
 * Settings) entries are added and deleted instead.
 */
@Composable
fun MaterialLibrary(
    selected: String,
    onBack: () -> Unit,
    select: (String) -> Unit,
    topBarTitle: String = "材料库",
    importPrefix: String = "material-library",
    libraryNounSingular: String = "材料",
    libraryNounPlural: String = "默认材料",
    helpText: String = "材料名称用于按材料种类规划排料。",
    editable: Boolean = false,
    model: LibraryViewModel = libraryModel(),
) {
    // Only the exact prefix "edge-library" gives "edges"; any other prefix, including a custom
    // one, is treated as "materials".
    val kind = if (importPrefix == "edge-library") "edges" else "materials"
    val state by model.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val document = state.documents[kind]
    // Each stored item must be a JSON primitive; `jsonPrimitive` throws `IllegalArgumentException`
    // for an object or array element.
    val names = document?.items.orEmpty().map { it.jsonPrimitive.content }
    // Changes need a signed-in owner, a synced copy of this library and no request in flight.
    val canEdit = state.owner != null && kind in state.online && kind !in state.busy
    // A null value means the add dialog is closed. An empty string opens it with an empty field,
    // and the string holds the text being typed.
    var adding by remember { mutableStateOf<String?>(null) }
    // Refetches when the signed-in owner or the kind changes, for example after login.
    LaunchedEffect(state.owner, kind) { model.refresh(kind) }
    // Sends the complete new list, not a single change, against the current revision, or 0 when no
    // document is loaded yet. `done` runs only when `save` reports success.
    fun saveNames(next: List<String>, done: () -> Unit = {}) {
        val revision = document?.revision ?: 0
        scope.launch { if (model.save(kind, revision, JsonArray(next.map(::JsonPrimitive)))) done() }
    }
    SettingsPage(topBarTitle, onBack, {
        if (editable) IconButton(onClick = { adding = "" }, enabled = canEdit) { Icon(Icons.Default.Add, "新增$libraryNounSingular") }
    }, if (editable) "返回设置" else "返回") { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize()) {
            item { LibrarySyncStatus(state, kind) }
            // Pick mode only: this first row is the "none" choice. It counts as selected for a
            // blank value or "DEFAULT_MATERIAL", and it picks "" for edge bands but
            // "DEFAULT_MATERIAL" for materials.
            if (!editable) item {
                ListItem(
                    headlineContent = { Text(libraryNounPlural) },
                    leadingContent = { RadioButton(selected.isBlank() || selected == "DEFAULT_MATERIAL", null) },
                    modifier = Modifier.clickable { select(if (kind == "edges") "" else "DEFAULT_MATERIAL") },
                )
            }
            // The help line is skipped when `helpText` is blank.
            if (names.isEmpty()) item {
                Column(Modifier.padding(16.dp)) {
                    Text("还没有$libraryNounSingular", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    if (helpText.isNotBlank()) Text(helpText, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // Names are the item keys, so they must be distinct; the add dialog refuses a name
            // that is already present.
            items(names, key = { it }) { name ->
                ListItem(
                    headlineContent = { Text(name) },
                    leadingContent = if (editable) null else { { RadioButton(selected == name, null) } },
                    trailingContent = if (!editable) null else { {
                        // `names - name` removes the first matching entry and saves the rest; for
                        // example, deleting "B" from [A, B, C] saves [A, C].
                        IconButton(onClick = { saveNames(names - name) }, enabled = canEdit) {
                            Icon(Icons.Default.Delete, "删除$name", tint = MaterialTheme.colorScheme.error)
                        }
                    } },
                    modifier = if (editable) Modifier else Modifier.clickable { select(name) },
                )
            }
        }
    }
    // The dialog works on the trimmed text. For example, typing "  橡木 " checks and saves "橡木".
    adding?.let { name ->
        val trimmed = name.trim()
        // A name already in the library is refused.
        val duplicate = trimmed in names
        // Confirm needs edit rights, non-empty trimmed text and no duplicate. The dialog closes
        // only after a successful save, so a failed save leaves it open with the text.
        AlertDialog(
            onDismissRequest = { adding = null },
            confirmButton = {
                TextButton(onClick = { saveNames(names + trimmed) { adding = null } }, enabled = canEdit && trimmed.isNotEmpty() && !duplicate) { Text("添加") }
            },
            dismissButton = { TextButton(onClick = { adding = null }) { Text("取消") } },
            title = { Text("新增$libraryNounSingular") },
            text = {
                Column {
                    // Input is cut to 200 characters as it is typed; trimming happens only when it
                    // is checked and saved.
                    Field("${libraryNounSingular}名称", name) { adding = it.take(200) }
                    if (duplicate) Text("已有同名$libraryNounSingular", color = MaterialTheme.colorScheme.error)
                }
            },
        )
    }
    // Drawn after the page and dialog, for this kind's failures.
    LibrarySyncFailure(model, state, kind)
}
