/*
 * Adds two dropdown entries that each close the export menu and raise one flag, PDF or DXF, in
 * MutableState owned by the caller, which reacts to that flag.
 */
package com.belsania.android.results

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.belsania.android.data.model.Solution

/** Export menu items (PDF + DXF); DXF is enabled based on solution.mosaics. */
@Composable
internal fun ColumnScope.ResultsExportMenu(
    pdfConfigState: MutableState<Boolean>,
    solution: Solution,
    dxfConfigState: MutableState<Boolean>,
    exportMenuState: MutableState<Boolean>,
) {
    // The menu is closed first, so exportMenuState and pdfConfigState are never both left true
    // after the click.
    DropdownMenuItem(
        text = { Text("PDF…") },
        onClick = {
            exportMenuState.value = false
            pdfConfigState.value = true
        },
    )
    // With an empty mosaics list the item is shown disabled, so dxfConfigState cannot be set from
    // this menu.
    DropdownMenuItem(
        text = { Text("DXF…") },
        onClick = {
            exportMenuState.value = false
            dxfConfigState.value = true
        },
        enabled = solution.mosaics.isNotEmpty(),
    )
}
