/*
 * Checks and imports stock panel templates. A template is usable only when width and height parse
 * as positive finite numbers and count as a positive integer. Import puts the template into the
 * first blank row of a panel list, or appends a new row.
 */
package com.belsania.android.library

import com.belsania.android.data.model.EdgeBands
import com.belsania.android.data.model.Panel
import java.util.UUID

internal fun validStockTemplate(panel: Panel): Boolean {
    listOf(panel.width, panel.height).forEach {
        // Sizes that are unparsable, zero, negative, or not finite (NaN or infinite) fail. A count
        // of "", "0" or "-1" also fails.
        val value = it.toDoubleOrNull()
        if (value == null || !value.isFinite() || value <= 0) return false
    }
    return (panel.count.toIntOrNull() ?: 0) > 0
}

internal fun importStockTemplate(
    rows: List<Panel>,
    template: Panel,
    newBlank: () -> Panel = { Panel(count = "999") },
): List<Panel> {
    // A row counts as blank by width, height and label only. Its count is not checked.
    val emptyRow = rows.indexOfFirst { row ->
        row.width.isBlank() && row.height.isBlank() && row.label.isBlank()
    }
    // A reused row keeps its other fields, but gets a fresh id and reset edge bands. A new row
    // starts from newBlank.
    val panel = if (emptyRow >= 0) rows[emptyRow] else newBlank()

    // Fill the first blank row (or a new one) with the template's size, count and label.
    val imported = panel.copy(
        id = UUID.randomUUID().toString(),
        width = template.width,
        height = template.height,
        count = template.count,
        label = template.label,
        enabled = true,
        edge = EdgeBands(),
    )
    // Returns a new list and leaves rows unchanged. Its size is the same when a blank row is
    // reused, and one larger otherwise.
    return if (emptyRow >= 0) {
        rows.mapIndexed { index, row -> if (index == emptyRow) imported else row }
    } else {
        rows + imported
    }
}
