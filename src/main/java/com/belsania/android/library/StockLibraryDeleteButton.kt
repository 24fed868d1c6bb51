/*
 * Renders a button that removes one panel from a list and saves the shortened list through the
 * view model under the given kind, checked against a revision number. The click launches a
 * coroutine in the given scope. On success it clears the shared deleting state. On rejection it
 * refreshes the shared revision from the model's latest document state so that the next attempt
 * uses it.
 */
package com.belsania.android.library

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.belsania.android.data.codec
import com.belsania.android.data.model.Panel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.jsonArray

@Composable
internal fun DeleteButton(
    scope: CoroutineScope,
    model: LibraryViewModel,
    kind: String,
    rows: List<Panel>,
    panel: Panel,
    deleting: MutableState<Panel?>,
    deleteRevision: MutableState<Long>,
    editable: Boolean,
) {
    TextButton(
        enabled = editable,
        onClick =
            remember(scope, model, rows, panel) {
                {
                    scope.launch {
                        // The revision is read when the click runs, so the save is checked against
                        // whatever value the last rejection stored.
                        val confirmedRevision =
                            deleteRevision.value
                        // Every row whose id equals the panel's id is dropped; for example, rows
                        // with ids 1, 2 and 3 and a panel with id 2 give an array holding rows 1
                        // and 3.
                        val replacement =
                            codec.encodeToJsonElement(
                                ListSerializer(Panel.serializer()), rows.filterNot { it.id == panel.id }
                            ).jsonArray
                        if (model.save(kind, confirmedRevision, replacement)) {
                            deleting.value = null
                        } else {
                            // Save was rejected: pick up the latest known revision for the next attempt.
                            deleteRevision.value =
                                model.state.value.documents[kind]?.revision
                                    ?: deleteRevision.value
                        }
                    }
                    // Makes the lambda yield Unit rather than the Job returned by launch.
                    Unit
                }
            },
    ) {
        Text("\u5220\u9664")
    }
}
