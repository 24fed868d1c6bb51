/*
 * Applies a batch action only to rows whose id is in the selected set and returns a new list.
 * DELETE and DUPLICATE change the row count, while the other actions replace each selected row
 * with a changed copy in place.
 */
package com.belsania.android.projects

import com.belsania.android.data.model.Panel
import java.util.UUID

/** Apply a table-wide batch action to the selected panel IDs only. */
fun batchPanels(
    rows: List<Panel>,
    selected: Set<String>,
    action: PanelBatchAction,
): List<Panel> = when (action) {
    // An empty selection returns every row unchanged.
    PanelBatchAction.DELETE -> rows.filterNot { it.id in selected }
    // Copies of the selected rows get fresh random ids and are appended after all originals,
    // keeping their relative order.
    PanelBatchAction.DUPLICATE -> rows + rows.filter { it.id in selected }.map {
        it.copy(id = UUID.randomUUID().toString())
    }
    else -> rows.map { row ->
        if (row.id !in selected) return@map row
        when (action) {
            PanelBatchAction.INCLUDE -> row.copy(enabled = true)
            PanelBatchAction.EXCLUDE -> row.copy(enabled = false)
            // For example, width 600 and height 400 become width 400 and height 600.
            PanelBatchAction.SWAP -> row.copy(width = row.height, height = row.width)
            else -> row
        }
    }
}
