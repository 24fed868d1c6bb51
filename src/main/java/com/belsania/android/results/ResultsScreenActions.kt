/*
 * Places a share button in the top bar that opens the export dropdown. Three flags connect it to
 * the caller: exportingState turns the button off, exportMenuState holds menu visibility, and the
 * menu items swap it for a PDF or DXF config flag.
 */
package com.belsania.android.results

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.belsania.android.data.model.Solution

/** Export dropdown actions (PDF + DXF menu items, enabled state). */
@Composable
internal fun RowScope.ResultsScreenActions(
    exportingState: MutableState<Boolean>,
    exportMenuState: MutableState<Boolean>,
    pdfConfigState: MutableState<Boolean>,
    solution: Solution,
    dxfConfigState: MutableState<Boolean>,
) {
    // DropdownMenu positions itself relative to its parent, so this Box anchors the menu at the
    // button.
    Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
        // While exportingState is true the button is disabled, so the menu cannot be reopened
        // during an export.
        IconButton(
            onClick = { exportMenuState.value = true },
            enabled = !exportingState.value,
        ) {
            Icon(Icons.Default.Share, "Export")
        }
        // Tapping outside or pressing back calls onDismissRequest, which resets exportMenuState so
        // the menu closes without setting any config flag.
        DropdownMenu(
            expanded = exportMenuState.value,
            onDismissRequest = { exportMenuState.value = false },
        ) {
            ResultsExportMenu(pdfConfigState, solution, dxfConfigState, exportMenuState)
        }
    }
}
