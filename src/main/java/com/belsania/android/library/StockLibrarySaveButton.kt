/*
 * Save button for the panel editor: a click merges the draft into the current rows by id and
 * launches saveStockLibrary in the given scope, which either clears editing or updates
 * editRevision. It is enabled only in edit mode and only while validStockTemplate accepts the
 * draft.
 */
package com.belsania.android.library

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.belsania.android.data.model.Panel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun StockLibrarySaveButton(
    editable: Boolean,
    rows: List<Panel>,
    draft: androidx.compose.runtime.MutableState<Panel>,
    scope: CoroutineScope,
    model: LibraryViewModel,
    kind: String,
    editRevision: androidx.compose.runtime.MutableState<Long>,
    editing: androidx.compose.runtime.MutableState<Panel?>,
) {
    TextButton(
        // Replaces the row with the same id, or appends the draft as a new row.
        onClick = remember(rows, draft, scope, model) { {
            // draft.value is read at click time because the remembered lambda holds the state
            // object, not a copy. For example, rows with ids [1, 2] and draft id 2 replace row 2
            // in place, while draft id 3 gives [1, 2, 3].
            val next = if (rows.any { it.id == draft.value.id }) {
                rows.map { if (it.id == draft.value.id) draft.value else it }
            } else {
                rows + draft.value
            }
            // The save runs in a coroutine, so the click handler returns before the save finishes.
            scope.launch {
                saveStockLibrary(model, kind, next, editRevision, editing)
            }
        } },
        enabled = editable && validStockTemplate(draft.value),
    ) { StockLibrarySaveLabel() }
}
