/*
 * Shows and edits the stored project defaults, reading them from the view model's
 * "project-defaults" document and writing changes back through save with a revision. The
 * composable derives the defaults and revision from the current state and passes the same state
 * holders to the page body, the dialogs and their buttons. Each change goes through update, which
 * refuses to run unless the screen is editable, no save is pending and the values are valid. It
 * then saves in the screen's coroutine scope and runs a callback on success. If the save is
 * rejected, it replaces editBase with the newest stored document.
 */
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
import androidx.compose.runtime.MutableState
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun DefaultProjectOptions(
    model: LibraryViewModel = libraryModel(),
    dismiss: () -> Unit
) {
    val uiState by model.state.collectAsStateWithLifecycle()
    val owner = uiState.owner
    val document = uiState.documents["project-defaults"]
    // With no stored document, a fresh ProjectDefaults() is shown and the revision falls back to
    // 0L.
    val defaults = document?.let(::projectDefaults) ?: ProjectDefaults()
    val revision = document?.revision ?: 0L
    val scope = rememberCoroutineScope()
    // Unlike the flags below, pending is not keyed on owner, so a save still running after an
    // owner change keeps blocking new saves until its finally clears it.
    val pendingState = remember { mutableStateOf(false) }
    val pending by pendingState
    // Keying on owner resets these dialog flags and the edit snapshot when the owner changes,
    // which closes any open dialog.
    val materialState = remember(owner) { mutableStateOf(false) }
    val edgeState = remember(owner) { mutableStateOf(false) }
    val editingNumberState = remember(owner) { mutableStateOf<String?>(null) }
    val editBaseState = remember(owner) { mutableStateOf<Pair<ProjectDefaults, Long>?>(null) }
    val resetState = remember(owner) { mutableStateOf(false) }
    var materialPicker by materialState
    var edgeEditor by edgeState
    var editingNumber by editingNumberState
    val editBase by editBaseState
    var resetConfirm by resetState
    val options = defaults.options
    // Either a save started here or the model's own busy set for the document disables editing and
    // dialog dismissal.
    val saveBusy = pending || "project-defaults" in uiState.busy
    // All three must hold. For example, an owner of "a", the document in online and nothing
    // pending gives true, while a null owner gives false and makes update return without saving.
    val editable = owner != null && uiState.online.contains("project-defaults") && !saveBusy

    // Reloads the document each time the screen resumes and whenever the owner changes; pausing
    // needs no cleanup.
    LifecycleResumeEffect(owner) {
        model.refresh("project-defaults")
        onPauseOrDispose {}
    }

    // Wrapping the page in key(owner) drops its remembered composition state when the owner
    // changes.
    key(owner) {
        SettingsPage("\u9ed8\u8ba4\u9879\u76ee\u9009\u9879", dismiss) { padding ->
            DefaultProjectOptionsBody(saveBusy, options, editable, revision, scope, model, owner.orEmpty(), editBaseState, defaults, editingNumberState, pendingState, materialState, edgeState, resetState)(padding)
        }
    }
    // The kind "kerf" edits cutThickness and any other kind edits minTrimDimension. The draft is
    // keyed on kind, so switching kind reloads its starting value.
    editingNumber?.let { kind ->
        val draftState = remember(kind) { mutableStateOf(if (kind == "kerf") options.cutThickness else options.minTrimDimension) }
        var draft by draftState
        val base = editBase
        // The dialog appears only after beginEdit has stored a snapshot; while editBase is null
        // nothing is drawn.
        if (base != null) {
            AlertDialog(
                onDismissRequest = { if (!saveBusy) editingNumber = null },
                confirmButton = { ApplyNumberButton(editable, revision, scope, model, owner.orEmpty(), editBaseState, base, kind, draftState, editingNumberState, pendingState)() },
                dismissButton = { TextButton({ editingNumber = null }, enabled = !saveBusy) { Text("\u53d6\u6d88") } },
                title = { Text(if (kind == "kerf") "\u952f\u7f1d\u539a\u5ea6" else "\u6700\u5c0f\u88c1\u8fb9\u5c3a\u5bf8") },
                text = { Field("\u6570\u503c", draft, true) { draft = it } }
            )
        }
    }
    if (resetConfirm) {
        AlertDialog(
            onDismissRequest = { if (!saveBusy) resetConfirm = false },
            confirmButton = { RestoreDefaultsButton(revision, editable, scope, model, owner.orEmpty(), editBaseState, resetState, pendingState)() },
            dismissButton = { TextButton({ resetConfirm = false }, enabled = !saveBusy) { Text("\u53d6\u6d88") } },
            title = { Text("\u751f\u6210\u9ed8\u8ba4") },
            text = { Text("\u5c06\u6240\u6709\u9879\u76ee\u9ed8\u8ba4\u9009\u9879\u6062\u590d\u4e3a\u9ed8\u8ba4\u503c\u3002") }
        )
    }
    // A picked name is applied to the snapshot's defaults and saved against the snapshot's
    // revision. The picker closes only on a successful save, and a pick made with no snapshot is
    // ignored.
    if (materialPicker) MaterialLibrary(
        defaults.material,
        {
            materialPicker = false
        },
        { name ->
            editBase?.let { base ->
                update(
                    revision, editable, scope, pendingState, model, owner.orEmpty(), editBaseState,
                    base.first.copy(material = name),
                    base.second
                ) { materialPicker = false }
            }
        }
    )
    // The editor starts from a Panel that carries only the current edge and saves through the same
    // snapshot path as the material picker.
    if (edgeEditor) EdgeBandEditor(Panel(edge = defaults.edge), { edgeEditor = false }, { edge ->
        editBase?.let { base ->
            update(
                revision, editable, scope, pendingState, model, owner.orEmpty(), editBaseState,
                base.first.copy(edge = edge),
                base.second
            ) { edgeEditor = false }
        }
    })
    // Refresh clears the message first and then reloads the document from the model.
    uiState.message?.let {
        AlertDialog(
            onDismissRequest = model::dismissMessage,
            confirmButton = {
                TextButton({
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

// The screen's edit and save helpers, shared with the pieces of its body through the state
// holders they all hold.

// Remembers the defaults and revision that an edit dialog starts from.
internal fun beginEdit(defaults: ProjectDefaults, revision: Long, editBase: MutableState<Pair<ProjectDefaults, Long>?>) {
    // Each edit starts from the defaults shown now; a save rejected while its dialog is open
    // rebases the snapshot instead.
    editBase.value = defaults to revision
}

/**
 * Returns without doing anything when blocked. baseRevision lets callers save against the revision
 * their edit began from instead of the one shown now, and onSaved runs only when save reports
 * success.
 */
internal fun update(
    revision: Long,
    editable: Boolean,
    scope: CoroutineScope,
    pending: MutableState<Boolean>,
    model: LibraryViewModel,
    owner: String,
    editBase: MutableState<Pair<ProjectDefaults, Long>?>,
    changed: ProjectDefaults,
    baseRevision: Long = revision,
    onSaved: () -> Unit = {}
) {
    // Checking pending here stops a second tap from launching another save before the first one
    // finishes.
    if (!editable || pending.value || !validProjectDefaults(changed)) return
    pending.value = true
    scope.launch {
        try {
            val saved = model.save("project-defaults", baseRevision, changed.cloudItems(), owner)
            if (saved) {
                onSaved()
            } else {
                // Save was rejected: rebase the edit on the latest stored document.
                model.state.value.documents["project-defaults"]?.let { editBase.value = it.let(::projectDefaults) to it.revision }
            }
        } finally {
            // Clearing pending in finally keeps the screen from staying locked if the save throws
            // or the coroutine is cancelled.
            pending.value = false
        }
    }
}

/**
 * Replaces only the options of the given defaults and saves against the revision passed in,
 * without using the edit snapshot.
 */
internal fun updateOptions(
    defaults: ProjectDefaults,
    revision: Long,
    editable: Boolean,
    scope: CoroutineScope,
    pending: MutableState<Boolean>,
    model: LibraryViewModel,
    owner: String,
    editBase: MutableState<Pair<ProjectDefaults, Long>?>,
    changedOptions: Options,
) {
    update(revision, editable, scope, pending, model, owner, editBase, defaults.copy(options = changedOptions))
}
