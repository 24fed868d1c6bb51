/*
 * Renders the material part of the default project options: a toggle for planning by material type
 * and, when that toggle is on, a row showing the default material. The toggle writes a changed
 * copy of `options` through `updateOptions`. The material row calls `beginEdit` and then sets
 * `materialState` to true. Every callback uses the `defaults` and `revision` captured when this
 * instance was built, so a new instance is needed after either changes.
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
import com.belsania.android.ui.components.SettingRow
import com.belsania.android.ui.components.ToggleRow
import kotlinx.coroutines.CoroutineScope

/**
 * `editBaseState`, `materialState` and `pendingState` are shared with the caller, which reads the
 * values these callbacks write.
 */
internal class DefaultProjectOptionsMaterialContent(
    private val options: Options,
    private val editable: Boolean,
    private val revision: Long,
    private val scope: CoroutineScope,
    private val model: LibraryViewModel,
    private val owner: String,
    private val editBaseState: MutableState<Pair<ProjectDefaults, Long>?>,
    private val defaults: ProjectDefaults,
    private val materialState: MutableState<Boolean>,
    private val pendingState: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            // Only `considerMaterial` changes in the copy; all other option fields
                            // pass through unchanged.
                            ToggleRow("按材料种类规划", options.considerMaterial, editable) {
                                updateOptions(defaults, revision, editable, scope, pendingState, model, owner, editBaseState, options.copy(considerMaterial = it))
                            }
                            if (options.considerMaterial) {
                                // A null material and the literal "DEFAULT_MATERIAL" both show the
                                // fallback label; for example, null shows "默认材料", while "oak"
                                // shows "oak".
                                val materialLabel = defaults.material.takeIf { it != null && it != "DEFAULT_MATERIAL" } ?: "默认材料"
                                SettingRow("默认材料", materialLabel, editable) {
                                    // `beginEdit` receives the current defaults and revision
                                    // before `materialState` is raised.
                                    beginEdit(defaults, revision, editBaseState)
                                    materialState.value = true
                                }
                            }
                        }
                    
    }
}
