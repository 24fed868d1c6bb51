/*
 * Builds the PDF options top bar from a title, a 取消 navigation button and the export action. The
 * class holds nothing of its own; it passes its callbacks and state holders on to
 * PdfOptionsTopBarActions. Closing through 取消 calls onClose directly and bypasses both finish and
 * onExport.
 */
package com.belsania.android.export.pdf

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belsania.android.ui.components.AppTopBar

/** Top bar of the PDF options dialog with a 取消 text button and the export action. */
internal class PdfOptionsTopBarContent(
  private val onClose: () -> Unit,
  private val finish: (() -> Unit) -> Unit,
  private val onExport: (String, PdfOptions) -> Unit,
  private val nameState: MutableState<String>,
  private val fontState: MutableIntState,
  private val headerState: MutableState<String>,
  private val additionalState: MutableState<String>,
  private val summaryState: MutableState<Boolean>,
  private val cutsState: MutableState<Boolean>,
  private val dateState: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    // The actions slot creates a PdfOptionsTopBarActions and invokes it with the slot's RowScope
    // receiver, this. Its arguments are positional, so their order must match that constructor,
    // where fontState comes before headerState.
    AppTopBar(title = { Text("PDF 导出") },
        navigationIcon = { PdfOptionsNavigationIcon(onClose) }, actions = { PdfOptionsTopBarActions(finish, onExport, nameState, fontState, headerState,
        additionalState, summaryState, cutsState, dateState)(this) })
  }
}

/** Closes the PDF options without exporting. */
@Composable
internal fun PdfOptionsNavigationIcon(onClose: () -> Unit) {
  // Goes straight to onClose, with no options built.
  TextButton(onClick = onClose) { Text("取消") }
}
