package com.belsania.android.projects

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.AndroidMenu_androidKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaKt

import com.belsania.android.data.model.Panel
import com.belsania.android.data.model.Project

import kotlin.jvm.functions.Function3

/**
 * Body of the overflow dropdown. It adds one item for each batch action, and picking an item
 * closes the menu and then applies that action to the current selection.
 */
internal class PanelBatchMenuContent(
    private val enabled: Boolean,
    private val selected: Set<String>,
    private val rows: List<Panel>,
    private val change: (Project) -> Unit,
    private val project: Project,
    private val stock: Boolean,
    private val onApplied: (String) -> Unit,
    private val title: String,
    private val moreState: MutableState<Boolean>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(columnScope: ColumnScope, composer: Composer, i: Int) {
        // When the flags allow skipping and the composer is skipping, the previous menu output is
        // reused and nothing below runs.
        if ((i and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                -1980372463,
                i,
                -1,
                "com.belsania.android.projects.PanelBatchToolbar.<anonymous>.<anonymous>.<anonymous> (PanelBatchToolbar.kt:34)"
            )
        }
        // Items appear in this fixed order. DELETE is not in this list; PanelBatchConfirmContent
        // applies it after confirmation.
        for (action in listOf(
            PanelBatchAction.INCLUDE,
            PanelBatchAction.EXCLUDE,
            PanelBatchAction.SWAP,
            PanelBatchAction.DUPLICATE
        )) {
            val label = ComposableLambdaKt.rememberComposableLambda(
                1570025366,
                true,
                PanelBatchActionLabel(action),
                composer,
                54
            )
            // The click handler is remembered and rebuilt only when one of its captured values changes.
            composer.startReplaceGroup(-1224400529)
            // Plain `or` rather than `||` makes every changed() call run each time, because each
            // call reads and records its own slot. action.ordinal is part of the key, so each item
            // keeps a handler for its own action.
            val invalid = composer.changed(enabled) or composer.changedInstance(selected) or
                composer.changedInstance(rows) or composer.changed(change) or
                composer.changedInstance(project) or composer.changed(stock) or
                composer.changed(onApplied) or composer.changed(title) or composer.changed(action.ordinal)
            var onClick = composer.rememberedValue()
            // Composer.Empty marks the first composition of this slot, when nothing has been
            // remembered yet.
            if (invalid || onClick === Composer.Empty) {
                onClick = {
                    applyAndClose(
                        action,
                        moreState,
                        enabled,
                        selected,
                        rows,
                        change,
                        project,
                        stock,
                        onApplied,
                        title
                    )
                }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            AndroidMenu_androidKt.DropdownMenuItem(
                label,
                onClick as () -> Unit,
                null,
                null,
                null,
                false,
                null,
                null,
                null,
                composer,
                6,
                508
            )
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }

    companion object {
        // Closes the overflow menu, then applies the chosen action to the selection.
        private fun applyAndClose(
            action: PanelBatchAction,
            moreState: MutableState<Boolean>,
            enabled: Boolean,
            selected: Set<String>,
            rows: List<Panel>,
            change: (Project) -> Unit,
            project: Project,
            stock: Boolean,
            onApplied: (String) -> Unit,
            title: String
        ) {
            // The open flag is cleared before the batch runs, so the menu is closed by the time
            // any project change is delivered.
            setMoreOpen(moreState, false)
            applyBatch(
                enabled,
                selected,
                rows,
                change,
                project,
                stock,
                onApplied,
                title,
                action
            )
        }
    }
}
