/*
 * Shows a saved cutting result as a scaffold with an export top bar, print controls at the bottom
 * and the result content in between, plus PDF and DXF option dialogs and a full-screen view of one
 * layout. The display toggles (label size, colours, dimensions, order, rotation) live here and are
 * passed as state holders both to the on-screen views and to the PDF export, so a PDF follows the
 * current settings. Each dialog's export callback first hides the dialog, then launches the export
 * in this screen's coroutine scope. ReportRow is a shared label and value line.
 */
package com.belsania.android.results

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.belsania.android.data.model.SavedResult
import com.belsania.android.data.model.groupLayouts
import com.belsania.android.export.dxf.DxfOptionsDialog
import com.belsania.android.export.dxf.DxfOptionsStore
import com.belsania.android.export.pdf.PdfOptionsDialog
import com.belsania.android.export.pdf.PdfOptionsStore
import kotlinx.coroutines.launch

@Composable
fun ResultsScreen(
    name: String,
    result: SavedResult,
    compact: Boolean,
    stackLayouts: Boolean = result.input.options.stackLayouts,
    fileName: String = name,
    onBack: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val exporting = remember { mutableStateOf(false) }
    val exportMenu = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Dialog visibility and the selected layout use rememberSaveable, so they survive
    // configuration changes; the other toggles use remember and return to their defaults.
    val showDxfDialog = rememberSaveable { mutableStateOf(false) }
    val showPdfDialog = rememberSaveable { mutableStateOf(false) }
    // The option stores are rebuilt only when the context changes.
    val dxfOptions = remember(context) { DxfOptionsStore(context) }
    val pdfOptions = remember(context) { PdfOptionsStore(context) }
    val labelSize = remember { mutableFloatStateOf(12f) }
    val showColors = remember { mutableStateOf(true) }
    val showDimensions = remember { mutableStateOf(true) }
    val showOrder = remember { mutableStateOf(false) }
    val rotated = remember { mutableStateOf(false) }
    val selectedIndex = rememberSaveable { mutableStateOf<Int?>(null) }
    // The result's mosaics are replaced with coloured copies once per result. The edge colours and
    // layouts below are keyed on this solution, so they are recomputed with it.
    val solution = remember(result) {
        result.solution.copy(mosaics = coloredMosaics(result))
    }
    val edgeColors = remember(solution) { edgeBandColors(solution, result.input.panels) }
    val units = result.input.options.units
    // The grouped list is rebuilt when stacking changes, and selectedIndex indexes into this list.
    val layouts = remember(solution, stackLayouts) {
        groupLayouts(solution.mosaics, stackLayouts)
    }

    Scaffold(
        topBar = { ResultsScreenTopBar(onBack, exporting, exportMenu, showPdfDialog, solution, showDxfDialog) },
        bottomBar = {
            Surface(tonalElevation = 3.dp) {
                PrintControls(labelSize, showColors, showDimensions, showOrder, rotated)
            }
        },
    ) { innerPadding ->
        ResultsScreenContent(
            compact, solution, result, layouts, units, edgeColors, rotated, selectedIndex,
            labelSize, showColors, showDimensions, showOrder, error,
        )(innerPadding)
    }

    if (showPdfDialog.value) {
        // The suggested PDF name comes from the store, given both the file name and the result
        // name. The saved options are loaded from the store while the dialog is composed.
        PdfOptionsDialog(
            initial = pdfOptions.load(),
            initialName = pdfOptions.fileName(fileName, name),
            onClose = { showPdfDialog.value = false },
            onExport = { requestedName, selected ->
                showPdfDialog.value = false
                scope.launch {
                    exportAndShare(
                        context, exporting, pdfOptions, selected, fileName, requestedName, result, stackLayouts, name,
                        labelSize, showColors, showDimensions, showOrder, rotated, error,
                    )
                }
            },
        )
    }

    // Unlike the PDF dialog, the DXF dialog suggests the result name directly and does not go
    // through the store.
    if (showDxfDialog.value) {
        DxfOptionsDialog(
            initial = dxfOptions.load(),
            initialName = name,
            onClose = { showDxfDialog.value = false },
            onExport = { requestedName, selected ->
                showDxfDialog.value = false
                scope.launch {
                    // The DXF export takes none of the display toggles, only the options chosen in
                    // the dialog.
                    exportDxf(context, exporting, dxfOptions, selected, requestedName, result, name, error)
                }
            },
        )
    }

    // If the index no longer fits the current layouts, for example after regrouping shortens the
    // list, getOrNull yields null and no detail is shown. Zoom and pan are keyed on the index, so
    // opening another layout starts at zoom 1 with no offset. The trailing lambda closes the
    // detail by clearing the selection.
    selectedIndex.value?.let { index ->
        layouts.getOrNull(index)?.let { layout ->
            val zoom = remember(index) { mutableFloatStateOf(1f) }
            val pan = remember(index) { mutableStateOf(Offset.Zero) }
            MosaicLayoutDetail(
                index, zoom, pan, layout.mosaic, rotated.value, labelSize.floatValue, showColors.value,
                showDimensions.value, showOrder.value, edgeColors, stockGrain(layout.mosaic, result.input),
            ) { selectedIndex.value = null }
        }
    }
}

/**
 * The label side takes weight 1 and the right-aligned value takes weight 1.2, so the value gets
 * 1.2/2.2, or about 55%, of the row width.
 */
@Composable
internal fun ReportRow(label: String, value: String, color: Color? = null) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 8 dp swatch and its spacer appear only when a colour is given, which shifts the
            // label to the right.
            if (color != null) {
                Box(Modifier.size(8.dp).background(color))
                Spacer(Modifier.width(8.dp))
            }
            Text(
                label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Text(
            text = value,
            modifier = Modifier.weight(1.2f),
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
