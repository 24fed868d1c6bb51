/*
 * Renders the edge banding part of a settings card: a toggle bound to options.considerEdgeBanding
 * and, only while that flag is true, a row listing the default edge names. Flipping the toggle
 * passes a copy of options with the new flag to updateOptions, together with the defaults,
 * revision, editable flag, scope, pending flag, model, owner and editBase this section was built
 * with. Tapping the names row calls beginEdit and then sets edge to true.
 */
package com.belsania.android.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.belsania.android.data.model.Options
import com.belsania.android.library.LibraryViewModel
import com.belsania.android.ui.components.SettingRow
import com.belsania.android.ui.components.ToggleRow

import kotlinx.coroutines.CoroutineScope

internal class EdgeBandingSection(
    private val options: Options,
    private val editable: Boolean,
    private val revision: Long,
    private val scope: CoroutineScope,
    private val model: LibraryViewModel,
    private val owner: String,
    private val editBase: MutableState<Pair<ProjectDefaults, Long>?>,
    private val defaults: ProjectDefaults,
    private val edge: MutableState<Boolean>,
    private val pending: MutableState<Boolean>,
) {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column {
            ToggleRow(
                "封边",
                options.considerEdgeBanding,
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
                        options.copy(considerEdgeBanding = setting)
                    )
                }
            )
            // The default edges row is composed only when options.considerEdgeBanding is true, so
            // with banding off there is no way to open the edge editor from here.
            if (options.considerEdgeBanding) {
                // The edge names are joined with an ideographic comma; if the joined text is
                // blank, for example when there are no names, the fallback label is shown instead.
                val edgeNames = defaults.edge.names().joinToString("、").ifBlank { "无封边" }
                // Starts editing from the current defaults and flags the edge banding editor as open.
                SettingRow("默认封边", edgeNames, editable) {
                    beginEdit(defaults, revision, editBase)
                    edge.value = true
                }
            }
        }
    }
}
