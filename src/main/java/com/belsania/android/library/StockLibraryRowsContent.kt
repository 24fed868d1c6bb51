/*
 * Returns a composable lambda that takes padding and lays out the stock library as a lazy list: a
 * header, an empty-list hint, then one row per panel. In edit mode each row gets action controls
 * that share the edit and delete states and revision counters with the rest of the screen. Outside
 * edit mode rows stay enabled and clicking one passes it to select.
 */
package com.belsania.android.library

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.belsania.android.data.cloud.LibraryDocument
import com.belsania.android.data.model.Panel

@Composable
internal fun StockLibraryRowsContent(
    state: androidx.compose.runtime.State<LibraryViewModel.State>,
    rows: List<Panel>,
    editable: Boolean,
    select: (Panel) -> Unit,
    document: LibraryDocument?,
    kind: String,
    editRevision: androidx.compose.runtime.MutableState<Long>,
    editing: androidx.compose.runtime.MutableState<Panel?>,
    deleteRevision: androidx.compose.runtime.MutableState<Long>,
    deleting: androidx.compose.runtime.MutableState<Panel?>,
): @Composable (PaddingValues) -> Unit = { padding ->
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding),
        // The list content is rebuilt only when one of these inputs changes.
        content = remember(state, rows, editable, select, document) {
            {
            item { StockLibraryHeader(kind, state) }
            // The hint appears only in edit mode, so an empty read-only library shows just the
            // header.
            if (rows.isEmpty() && editable) {
                item { StockLibraryEmptyHint() }
            }
            // Rows are keyed by panel id, so ids must be unique, because LazyColumn rejects
            // duplicate keys; with rows [1, 2] and draft id 2 saved, row 2 keeps its slot.
            items(rows, key = { it.id }) { row ->
                PanelTemplateRow(row, enabled = !editable, modifier = Modifier.stockLibraryRowClick({ select(row) }))
                if (editable) {
                    // The action controls get the mutable holders themselves, so they can set
                    // editing or deleting and their revisions directly.
                    StockLibraryRowActions(row, document, editRevision, editing, deleteRevision, deleting)
                }
            }
            }
        },
    )
}
