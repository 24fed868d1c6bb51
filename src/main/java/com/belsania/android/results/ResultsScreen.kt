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

/**
 * Shows a saved result. stackLayouts defaults to the option stored with the result, and fileName
 * defaults to the project name.
 */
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
    var pendingName by remember { mutableStateOf<String?>(null) }
    var isBusy by remember { mutableStateOf(false) }
    var showInfo by remember { mutableStateOf(false) }
    // The dialog flags and the selected layout use rememberSaveable, so they survive rotation and
    // activity recreation. The view toggles below use plain remember and reset to their defaults.
    var showDxfDialog by rememberSaveable { mutableStateOf(false) }
    var showPdfDialog by rememberSaveable { mutableStateOf(false) }
    // Keyed on context, so a new context builds a new store rather than reusing one tied to the
    // old context.
    val options = remember(context) { DxfOptionsStore(context) }
    val pdfOptions = remember(context) { PdfOptionsStore(context) }
    var labelSize by remember { mutableFloatStateOf(12f) }
    var showColors by remember { mutableStateOf(true) }
    var showDimensions by remember { mutableStateOf(true) }
    var showOrder by remember { mutableStateOf(false) }
    var rotated by remember { mutableStateOf(false) }
    var selectedIndex by rememberSaveable { mutableStateOf<Int?>(null) }
    // Recolouring runs only when result changes, not on every recomposition. Everything keyed on
    // solution below follows from it.
    val solution = remember(result) {
        result.solution.copy(mosaics = coloredMosaics(result))
    }
    val edgeColors = remember(solution) { edgeBandColors(solution, result.input.panels) }
    val units = result.input.options.units
    // Regrouped when either the solution or stackLayouts changes, so selectedIndex may point past
    // the end of the new list.
    val layouts = remember(solution, stackLayouts) {
        groupLayouts(solution.mosaics, stackLayouts)
    }

    Scaffold(
        topBar = {
            TopBar(
                onBack = onBack,
                isBusy = isBusy,
                solution = solution,
                showInfo = { showInfo = true },
                showPdfDialog = { showPdfDialog = true },
                showDxfDialog = { showDxfDialog = true },
            )
        },
        bottomBar = {
            Surface(tonalElevation = 3.dp) {
                BottomBar(
                    labelSize = labelSize,
                    onLabelSize = { labelSize = it },
                    showColors = showColors,
                    onShowColors = { showColors = it },
                    showDimensions = showDimensions,
                    onShowDimensions = { showDimensions = it },
                    showOrder = showOrder,
                    onShowOrder = { showOrder = it },
                    rotated = rotated,
                    onRotated = { rotated = it },
                )
            }
        },
    ) { innerPadding ->
        ScreenContent(
            paddingValues = innerPadding,
            compact = compact,
            solution = solution,
            result = result,
            layouts = layouts,
            units = units,
            edgeColors = edgeColors,
            rotated = rotated,
            selectedIndex = selectedIndex,
            onSelectedIndex = { selectedIndex = it },
            labelSize = labelSize,
            showColors = showColors,
            showDimensions = showDimensions,
            showOrder = showOrder,
            pendingName = pendingName,
            onPendingName = { pendingName = it },
        )
    }

    // The dialog is closed before export starts. The launched job runs in this composition's
    // scope, so it is cancelled if the screen leaves composition.
    if (showPdfDialog) {
        PdfOptionsDialog(
            initial = pdfOptions.load(),
            suggestedName = pdfOptions.fileName(fileName, name),
            onDismiss = { showPdfDialog = false },
            onExport = { requestedName, selected ->
                showPdfDialog = false
                scope.launch {
                    // isBusy and pendingName are passed as their values at launch time. Changes
                    // made during the export go back only through the callbacks.
                    exportPdf(
                        context = context,
                        isBusy = isBusy,
                        isBusyChange = { isBusy = it },
                        options = pdfOptions,
                        dialogOptions = selected,
                        fileName = fileName,
                        requestedName = requestedName,
                        result = result,
                        stackLayouts = stackLayouts,
                        projectName = name,
                        labelSize = labelSize,
                        showColors = showColors,
                        showDimensions = showDimensions,
                        showOrder = showOrder,
                        rotated = rotated,
                        pendingName = pendingName,
                        onPendingName = { pendingName = it },
                    )
                }
            },
        )
    }

    if (showDxfDialog) {
        DxfOptionsDialog(
            initial = options.load(),
            projectName = name,
            onDismiss = { showDxfDialog = false },
            onExport = { requestedName, selected ->
                showDxfDialog = false
                scope.launch {
                    // Unlike the PDF path, the name typed in the dialog is passed directly as
                    // fileName.
                    exportDxf(
                        context = context,
                        isBusy = isBusy,
                        isBusyChange = { isBusy = it },
                        options = options,
                        dialogOptions = selected,
                        fileName = requestedName,
                        result = result,
                        projectName = name,
                        pendingName = pendingName,
                        onPendingName = { pendingName = it },
                    )
                }
            },
        )
    }

    // Nothing is shown when no layout is selected or the index is out of range after regrouping.
    // The index itself is kept.
    selectedIndex?.let { index ->
        layouts.getOrNull(index)?.let { layout ->
            LayoutDetail(
                mosaic = layout.mosaic,
                number = index + 1,
                rotated = rotated,
                labelSize = labelSize,
                showColors = showColors,
                showDimensions = showDimensions,
                showOrder = showOrder,
                edgeColors = edgeColors,
                grainDir = stockGrain(layout.mosaic, result.input),
                onDismiss = { selectedIndex = null },
            )
        }
    }
}

/**
 * One line of a report: the label is on the left with an optional colour swatch, and the value is
 * right-aligned.
 */
@Composable
private fun ReportRow(label: String, value: String, color: Color? = null) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weights 1 and 1.2 give the value column 1.2/2.2, about 55% of the row width. This holds
        // whether or not a swatch is shown.
        Row(
            Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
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
