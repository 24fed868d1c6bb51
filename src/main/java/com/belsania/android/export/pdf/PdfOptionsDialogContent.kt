/*
 * Lays out the PDF export options screen: a Scaffold whose top bar is built from the export
 * callbacks and all option states except editingField, above a scrollable body of two cards. The
 * first card holds the document fields, and the second holds three on/off switches. Every value
 * lives in MutableState objects passed in by the caller, so edits made here are what the top bar
 * sees.
 */
package com.belsania.android.export.pdf

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.belsania.android.ui.components.ToggleRow

class PdfOptionsDialogContent(
    private val onExport: (String, PdfOptions) -> Unit,
    private val nameState: MutableState<String>,
    private val selectedFontState: MutableIntState,
    private val headerState: MutableState<String>,
    private val additionalState: MutableState<String>,
    private val showSummaryState: MutableState<Boolean>,
    private val showTableState: MutableState<Boolean>,
    private val showDateState: MutableState<Boolean>,
    private val editingField: MutableState<String?>
) {
    /**
     * onClose and finish are only forwarded to the top bar; this body never calls them.
     */
    @Composable
    operator fun invoke(onClose: () -> Unit, finish: (onComplete: () -> Unit) -> Unit) {
        // The trailing () calls the built object's invoke. contentPadding is applied before
        // verticalScroll so the scroll area starts below the top bar.
        Scaffold(topBar = { PdfOptionsTopBarContent(onClose, finish, onExport, nameState, selectedFontState, headerState, additionalState, showSummaryState, showTableState, showDateState)() }) { contentPadding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(contentPadding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp)
            ) {
                // The test tags let UI tests find each card.
                Card(modifier = Modifier
                    .fillMaxWidth()
                    .testTag("pdf-document")) {
                    // Passing this hands the Card's ColumnScope to the column content, so it lays
                    // out inside the card.
                    PdfOptionsColumnContent(editingField, selectedFontState, nameState, headerState, additionalState)(this)
                }
                Card(modifier = Modifier
                    .fillMaxWidth()
                    .testTag("pdf-content")) {
                    Column(verticalArrangement = Arrangement.Top) {
                        // Each toggle shows its state's current value and writes the new value
                        // back. The change recomposes the screen.
                        ToggleRow(
                            title = "显示汇总",
                            checked = showSummaryState.value,
                            onChange = { showSummaryState.value = it }
                        )
                        ToggleRow(
                            title = "显示刀序表",
                            checked = showTableState.value,
                            onChange = { showTableState.value = it }
                        )
                        ToggleRow(
                            title = "显示日期",
                            checked = showDateState.value,
                            onChange = { showDateState.value = it }
                        )
                    }
                }
            }
        }
    }
}
