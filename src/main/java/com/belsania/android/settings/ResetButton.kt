/*
 * Shows a full-width text button that is enabled only when editable. A click calls beginEdit with
 * the defaults, revision and editBase, then sets resetting to true.
 */
package com.belsania.android.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class ResetButton(
    private val editBase: MutableState<Pair<ProjectDefaults, Long>?>,
    private val defaults: ProjectDefaults,
    private val revision: Long,
    private val resetting: MutableState<Boolean>,
    private val editable: Boolean,
) {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        TextButton(
            onClick = {
                beginEdit(defaults, revision, editBase)
                resetting.value = true
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = editable,
        ) {
            Text("恢复默认")
        }
    }
}
