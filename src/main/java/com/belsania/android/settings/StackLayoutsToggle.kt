/*
 * Renders a single toggle row bound to options.stackLayouts, enabled according to editable. A
 * change builds a copy of options with only stackLayouts replaced and passes it to updateOptions.
 * The defaults, revision, editable flag, scope, pending flag, model, owner and editBase this
 * toggle was built with go along unchanged.
 */
package com.belsania.android.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.belsania.android.data.model.Options
import com.belsania.android.library.LibraryViewModel
import com.belsania.android.ui.components.ToggleRow

import kotlinx.coroutines.CoroutineScope

internal class StackLayoutsToggle(
    private val options: Options,
    private val editable: Boolean,
    private val revision: Long,
    private val scope: CoroutineScope,
    private val model: LibraryViewModel,
    private val owner: String,
    private val editBase: MutableState<Pair<ProjectDefaults, Long>?>,
    private val defaults: ProjectDefaults,
    private val pending: MutableState<Boolean>,
) {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        ToggleRow(
            "合并相同排样方案",
            options.stackLayouts,
            editable,
            { setting: Boolean ->
                updateOptions(
                    defaults,
                    revision,
                    editable,
                    scope,
                    pending,
                    model,
                    owner,
                    editBase,
                    options.copy(stackLayouts = setting)
                )
            }
        )
    }
}
