package com.belsania.android.export.pdf

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Top bar action of the PDF options dialog: the button that closes the dialog
 * via [finish] and then hands the file name and the normalized options to [onExport].
 */
internal class PdfOptionsTopBarActions(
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
  operator fun invoke(
    scope: RowScope,
  ) {
    TextButton(
        onClick = {
          finish({
            // onExport is wrapped in the callback given to finish, so it runs only if finish calls
            // it, and the state values are read at that moment, not when the button was composed.
            onExport(
                nameState.value.trim(),
                PdfOptions(
                    fontState.intValue,
                    headerState.value,
                    additionalState.value,
                    summaryState.value,
                    cutsState.value,
                    dateState.value,
                ).normalized(),
            )
          })
        },
        // A name of only spaces can't be exported.
        enabled = nameState.value.trim().isNotEmpty(), content = { Text("导出") })
  }
}
