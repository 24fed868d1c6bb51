package com.belsania.android.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belsania.android.data.model.Options
import com.belsania.android.data.model.Panel
import com.belsania.android.library.EdgeBandEditor
import com.belsania.android.library.LibraryViewModel
import com.belsania.android.library.MaterialLibrary
import com.belsania.android.library.libraryModel
import com.belsania.android.ui.components.Field
import kotlinx.coroutines.launch

/**
 * Edits the stored "project-defaults" document. Every save is sent with the revision that the edit
 * started from.
 */
@Composable
fun DefaultProjectOptions(
    model: LibraryViewModel = libraryModel(),
    dismiss: () -> Unit
) {
    val uiState by model.state.collectAsStateWithLifecycle()
    val owner = uiState.owner
    val document = uiState.documents["project-defaults"]
    val defaults = document?.let(::projectDefaults) ?: ProjectDefaults()
    val revision = document?.revision ?: 0L
    val scope = rememberCoroutineScope()
    var pending by remember { mutableStateOf(false) }
    // Dialog and edit state is keyed on owner, so switching owner resets it. The pending flag is
    // not keyed and survives the switch.
    var materialPicker by remember(owner) { mutableStateOf(false) }
    var edgeEditor by remember(owner) { mutableStateOf(false) }
    var editingNumber by remember(owner) { mutableStateOf<String?>(null) }
    var editBase by remember(owner) { mutableStateOf<Pair<ProjectDefaults, Long>?>(null) }
    var resetConfirm by remember(owner) { mutableStateOf(false) }
    val options = defaults.options
    // Combines this screen's own in-flight save with a busy flag for the same document reported by
    // the model.
    val saveBusy = pending || "project-defaults" in uiState.busy
    // Controls stay disabled with no owner, while the document is offline, or during any save.
    val editable = owner != null && uiState.online.contains("project-defaults") && !saveBusy

    // Remembers the defaults and revision that an edit dialog starts from.
    fun beginEdit() {
        // Only set when no snapshot exists yet, so a snapshot that was rebased after a rejected
        // save is not overwritten.
        editBase = defaults to revision
    }

    // onSaved runs only when the model accepts the save. A rejected save leaves the dialog open on
    // the rebased snapshot.
    fun update(
        changed: ProjectDefaults,
        baseRevision: Long = revision,
        onSaved: () -> Unit = {}
    ) {
        // Drops the change silently when editing is disabled, a save is already running, or the
        // values fail validation. This prevents overlapping saves.
        if (!editable || pending || !validProjectDefaults(changed)) return
        pending = true
        scope.launch {
            try {
                val saved = model.save("project-defaults", baseRevision, changed.cloudItems(), owner)
                if (saved) {
                    onSaved()
                } else {
                    // Save was rejected: rebase the edit on the latest stored document.
                    model.state.value.documents["project-defaults"]?.let { editBase = it.let(::projectDefaults) to it.revision }
                }
            } finally {
                // Cleared in finally, so an exception or cancellation cannot leave the screen
                // stuck busy.
                pending = false
            }
        }
    }

    // Toggles and inline steppers save against the current revision, not the dialog snapshot.
    fun options(changedOptions: Options) {
        update(defaults.copy(options = changedOptions))
    }

    // Reloads the document on every resume and whenever owner changes. Nothing is needed on pause.
    LifecycleResumeEffect(owner) {
        model.refresh("project-defaults")
        onPauseOrDispose {}
    }

    // Discards the page's composition state when owner changes.
    key(owner) {
        SettingsPage("\u9ed8\u8ba4\u9879\u76ee\u9009\u9879", dismiss) {
            if (saveBusy) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            item {
                SectionTitle("\u5207\u5272\u8bba\u6587\u65ad\u9762")
                SwitchRow("\u5728\u65b0\u9879\u76ee\u4e2d\u6253\u5f00\u65ad\u9762\u667a\u80fd\u5e03\u6295", options.autoSlotLayout, editable) { options(options.copy(autoSlotLayout = it)) }
                SwitchRow("\u4f18\u5148\u6574\u677f\u6392\u7248", options.prioritizeFullSheetCuts, editable) { options(options.copy(prioritizeFullSheetCuts = it)) }
            }
            item {
                SectionTitle("\u6df1\u5f00\u69fd\u89c4\u5219")
                GrooveRow("\u5185\u5bb9\u7269\u7aef\u5939\u9f7f", options.grooveContentEndClearance, editable) { options(options.copy(grooveContentEndClearance = it)) }
                GrooveRow("\u5d4c\u677f\u5d4c\u69fd\u95f4\u9699", options.grooveEngagement, editable) { options(options.copy(grooveEngagement = it)) }
                GrooveRow("\u964d\u4f4e\u5939\u9f7f\u8986\u76d6\u9608\u503c", options.grooveClearanceCoverageRatio, editable) { options(options.copy(grooveClearanceCoverageRatio = it)) }
            }
            item {
                SectionTitle("\u65ad\u9762\u5e03\u6295")
                BoardRuleRow("\u88c1\u9762\u65cb\u8f6c", options.boardRules.trimRotation, editable) { options(options.copy(boardRules = options.boardRules.copy(trimRotation = it))) }
                BoardRuleRow("\u6700\u5c0f\u88c1\u8fb9\u5c3a\u5bf8", options.minTrimDimension, editable) { editingNumber = "trim"; if (editBase == null) beginEdit() }
                BoardRuleRow("\u6570\u636e\u4f18\u5148\u4e4b\u5f3a\u5ea6", options.boardRules.optimizationPriority, editable) { options(options.copy(boardRules = options.boardRules.copy(optimizationPriority = it))) }
            }
            item {
                SectionTitle("\u5e03\u5c40")
                // A null value from the stepper requests typed entry, which opens the kerf dialog
                // instead of saving.
                StepperRow("\u5207\u5272\u95f4\u9699", options.cutThickness, editable) { if (it == null) { editingNumber = "kerf"; if (editBase == null) beginEdit() } else options(options.copy(cutThickness = it)) }
                SwitchRow("\u5e7f\u9009\u884c\u6280\u672f", options.wideningSelected, editable) { options(options.copy(wideningSelected = it)) }
                SwitchRow("\u4ece\u5185\u5411\u5916", options.insideOut, editable) { options(options.copy(insideOut = it)) }
            }
            item { SectionTitle("\u6d88\u8017\u54c1") }
            // A blank material shows an empty table rather than a row with an empty name.
            tableOf({ MaterialBackButton { materialPicker = true; if (editBase == null) beginEdit() } }, listOf("\u54c1\u540d", "\u540d\u79f0", "\u957f\u5ea6(mm)", "\u5bbd\u5ea6(mm)", "\u539a\u5ea6", "\u7eb9\u7406", "\u6570\u91cf", "\u5907\u6ce8"), defaults.material.let { if (it.isBlank()) emptyList() else listOf(it) }, editable) { item, title, position ->
                MaterialRow(item, defaults.material, title, position) { next -> update(defaults.copy(material = next)) }
            }
            item {
                com.belsania.android.ui.components.Panel {
                    Text("\u8fb9\u5e26", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
                    val edge = defaults.edge
                    Field("\u540d\u79f0", edge.name, enabled = false, onValueChange = {})
                    // These fields are read-only. Changes go through the edge band editor below.
                    NumberField("\u539a\u5ea6", edge.thickness.one(), enabled = false, onValueChange = {})
                    if (edge.enabled) {
                        NumberField("\u4e0a(\u957f\u8fb9)", edge.topHeight.one(), enabled = false, onValueChange = {})
                        NumberField("\u4e0b(\u957f\u8fb9)", edge.bottomHeight.one(), enabled = false, onValueChange = {})
                        NumberField("\u5de6(\u77ed\u8fb9)", edge.leftWidth.one(), enabled = false, onValueChange = {})
                        NumberField("\u53f3(\u77ed\u8fb9)", edge.rightWidth.one(), enabled = false, onValueChange = {})
                    }
                    OutlinedButton(
                        { edgeEditor = true; if (editBase == null) beginEdit() },
                        Modifier
                            .fillMaxWidth()
                            .height(48.dp), enabled = editable
                    ) { Text("\u8fb9\u5e26\u8bbe\u7f6e") }
                }
            }
            item { OutlinedButton({ resetConfirm = true }, Modifier.fillMaxWidth().height(48.dp), enabled = editable) { Text("\u751f\u6210\u9ed8\u8ba4") } }
        }
    }
    // The draft is keyed by kind, so switching between kerf and trim starts from that field's
    // current value.
    editingNumber?.let { kind ->
        var draft by remember(kind) { mutableStateOf(if (kind == "kerf") options.cutThickness else options.minTrimDimension) }
        val base = editBase
        // Without a snapshot there is no base revision to save against, so no dialog is shown.
        if (base != null) {
            AlertDialog(
                onDismissRequest = { if (!saveBusy) editingNumber = null },
                confirmButton = {
                    TextButton({
                        // Builds the change on the snapshot rather than on live defaults. This
                        // keeps the options consistent with base.second.
                        val current = base.first.options
                        val changed = if (kind == "kerf") current.copy(cutThickness = draft) else current.copy(
                            minTrimDimension = draft
                        )
                        update(base.first.copy(options = changed), base.second) { editingNumber = null }
                    }, enabled = editable) { Text("\u4fdd\u5b58") }
                },
                dismissButton = { TextButton({ editingNumber = null }, enabled = !saveBusy) { Text("\u53d6\u6d88") } },
                title = { Text(if (kind == "kerf") "\u952f\u7f1d\u539a\u5ea6" else "\u6700\u5c0f\u88c1\u8fb9\u5c3a\u5bf8") },
                text = { Field("\u6570\u503c", draft, true, false, false) { draft = it } }
            )
        }
    }
    if (resetConfirm) {
        AlertDialog(
            onDismissRequest = { if (!saveBusy) resetConfirm = false },
            confirmButton = {
                TextButton({ update(ProjectDefaults()) { resetConfirm = false } }, enabled = editable) { Text("\u91cd\u7f6e") }
            },
            dismissButton = { TextButton({ resetConfirm = false }, enabled = !saveBusy) { Text("\u53d6\u6d88") } },
            title = { Text("\u751f\u6210\u9ed8\u8ba4") },
            text = { Text("\u5c06\u6240\u6709\u9879\u76ee\u9ed8\u8ba4\u9009\u9879\u6062\u590d\u4e3a\u9ed8\u8ba4\u503c\u3002") }
        )
    }
    if (materialPicker) MaterialLibrary(
        defaults.material,
        {
            materialPicker = false
        },
        { name ->
            editBase?.let { base ->
                update(
                    base.first.copy(material = name),
                    base.second
                ) { materialPicker = false }
            }
        }
    )
    if (edgeEditor) EdgeBandEditor(Panel(edge = defaults.edge), { edgeEditor = false }, { edge ->
        editBase?.let { base ->
            update(
                base.first.copy(edge = edge),
                base.second
            ) { edgeEditor = false }
        }
    })
    uiState.message?.let {
        AlertDialog(
            onDismissRequest = model::dismissMessage,
            confirmButton = {
                TextButton({
// The message is dismissed first, then the document is reloaded so the next edit starts from the
// stored revision.
model.dismissMessage()
model.refresh("project-defaults")
}) { Text("\u5237\u65b0") }
            },
            dismissButton = { TextButton(model::dismissMessage) { Text("\u53d6\u6d88") } },
            title = { Text("\u63d0\u793a") },
            text = { Text(it) }
        )
    }
}
