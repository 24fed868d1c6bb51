/*
 * Renders the grain-orientation part of the default project options. A toggle writes
 * `considerOrientation` into a copy of `options` through `updateOptions`. While that flag is true,
 * two choice rows edit `panelGrain` and `stockGrain`, and each saves a changed copy of `defaults`
 * through `update`. All callbacks share the `revision`, `scope`, `pendingState` and
 * `editBaseState` passed in, so both kinds of edit go through the same pending and edit-base
 * state.
 */
package com.belsania.android.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import com.belsania.android.data.model.Options
import com.belsania.android.library.LibraryViewModel
import com.belsania.android.ui.components.ChoiceRow
import com.belsania.android.ui.components.ToggleRow
import kotlinx.coroutines.CoroutineScope

internal class DefaultProjectOptionsOrientationContent(
    private val options: Options,
    private val editable: Boolean,
    private val revision: Long,
    private val scope: CoroutineScope,
    private val model: LibraryViewModel,
    private val owner: String,
    private val editBaseState: MutableState<Pair<ProjectDefaults, Long>?>,
    private val defaults: ProjectDefaults,
    private val pendingState: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            ToggleRow("按纹理方向规划", options.considerOrientation, editable) {
                                updateOptions(defaults, revision, editable, scope, pendingState, model, owner, editBaseState, options.copy(considerOrientation = it))
                            }
                            // Turning the toggle off only hides the two rows; the grain values
                            // stay in `defaults` unchanged.
                            if (options.considerOrientation) {
                                // Both rows offer the same three labels. The chosen value replaces
                                // only one field of a `defaults` copy.
                                ChoiceRow("默认部件纹理", defaults.panelGrain, listOf("无纹理", "沿宽度", "沿长度"), editable) {
                                    update(revision, editable, scope, pendingState, model, owner, editBaseState, defaults.copy(panelGrain = it))
                                }
                                // Each copy is built from the `defaults` held by this instance, so
                                // a later edit copies those captured values, not any value saved
                                // in the meantime.
                                ChoiceRow("默认板材纹理", defaults.stockGrain, listOf("无纹理", "沿宽度", "沿长度"), editable) {
                                    update(revision, editable, scope, pendingState, model, owner, editBaseState, defaults.copy(stockGrain = it))
                                }
                            }
                        }
                    
    }
}
