package com.belsania.android.projects

import androidx.compose.material3.ButtonKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState

import com.belsania.android.data.model.Panel
import com.belsania.android.data.model.Project

import kotlin.jvm.functions.Function2

/**
 * Confirm button for batch delete. It applies DELETE to the selected panels, clears the deleting
 * flag and then calls dismiss.
 */
internal class PanelBatchConfirmContent(
    private val enabled: Boolean,
    private val selected: Set<String>,
    private val rows: List<Panel>,
    private val change: (Project) -> Unit,
    private val project: Project,
    private val stock: Boolean,
    private val onApplied: (String) -> Unit,
    private val title: String,
    private val dismiss: () -> Unit,
    private val deletingState: MutableState<Boolean>
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, i: Int) {
        if ((i and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                1476579435,
                i,
                -1,
                "com.belsania.android.projects.PanelBatchToolbar.<anonymous> (PanelBatchToolbar.kt:40)"
            )
        }
        composer.startReplaceGroup(-1224400529)
        // The handler is rebuilt whenever a captured value changes, so confirming never deletes
        // using a stale selection, row list or project.
        val invalid = composer.changed(enabled) or composer.changedInstance(selected) or
            composer.changedInstance(rows) or composer.changed(change) or
            composer.changedInstance(project) or composer.changed(stock) or
            composer.changed(onApplied) or composer.changed(title) or composer.changed(dismiss)
        var onConfirm = composer.rememberedValue()
        if (invalid || onConfirm === Composer.Empty) {
            // Order matters: the delete runs and deletingState is cleared before dismiss() is
            // called.
            onConfirm = {
                applyDelete(
                    enabled,
                    selected,
                    rows,
                    change,
                    project,
                    stock,
                    onApplied,
                    title,
                    deletingState
                )
                dismiss()
            }
            composer.updateRememberedValue(onConfirm)
        }
        composer.endReplaceGroup()
        ButtonKt.TextButton(
            onConfirm as () -> Unit,
            null,
            false,
            null,
            null,
            null,
            null,
            null,
            null,
            `ComposableSingletons$PanelBatchToolbarKt`.INSTANCE.`getLambda$_1153046616$app_release`(),
            composer,
            805306368,
            510
        )
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }

    private fun applyDelete(
        enabled: Boolean,
        selected: Set<String>,
        rows: List<Panel>,
        change: (Project) -> Unit,
        project: Project,
        stock: Boolean,
        onApplied: (String) -> Unit,
        title: String,
        deletingState: MutableState<Boolean>
    ) {
        // DELETE goes through the same applyBatch path, with the same enabled and selection inputs
        // as the menu actions.
        applyBatch(
            enabled,
            selected,
            rows,
            change,
            project,
            stock,
            onApplied,
            title,
            PanelBatchAction.DELETE
        )
        // The flag is cleared only after applyBatch returns; if applyBatch throws, deletingState
        // stays true.
        setDeletingOpen(deletingState, false)
    }
}
