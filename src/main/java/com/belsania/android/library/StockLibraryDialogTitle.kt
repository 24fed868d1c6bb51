package com.belsania.android.library

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belsania.android.data.model.Panel

/**
 * Same id test as the save button, so the title matches replace or append.
 */
@Composable
internal fun StockLibraryDialogTitle(rows: List<Panel>, initial: Panel) {
    // An id already in the list means an existing row is being edited.
    val isEdit = rows.any { it.id == initial.id }
    Text(if (isEdit) "编辑板材" else "新增板材")
}
