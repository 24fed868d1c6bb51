/*
 * Lays out the editable rows of the PDF options card, reading every shown value from the passed-in
 * state holders so changes to them show on recomposition. The file name, header and
 * additional-text rows only write a key into the shared editing state when tapped. The font size
 * row is the only one that writes its new value itself, into fontState.
 */
package com.belsania.android.export.pdf

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belsania.android.ui.components.ChoiceRow
import com.belsania.android.ui.components.SettingRow

/**
 * Card content of the PDF options dialog. Text rows only mark which field is being
 * edited; the font size is chosen directly.
 */
internal class PdfOptionsColumnContent(
  private val editing: MutableState<String?>,
  private val fontState: MutableIntState,
  private val nameState: MutableState<String>,
  private val headerState: MutableState<String>,
  private val additionalState: MutableState<String>,
) {
  @Composable
  operator fun invoke(
    scope: ColumnScope,
  ) {
    Column {
      // Tapping only sets editing to "name"; this row never changes nameState itself.
      SettingRow(title = "文件名", value = nameState.value,
          onClick = { editing.value = "name" })
      // The selected value is an Int held in fontState, and change stores the Int it receives as
      // is.
      ChoiceRow(title = "字号", selected = fontState.intValue, choices =
          listOf("正常", "大", "特大"), change = { fontState.intValue = it })
      SettingRow(title = "页眉文字", value = headerState.value,
          onClick = { editing.value = "header" })
      // Blank text is shown as 无 (for example "  " displays 无), while the stored value stays
      // unchanged.
      SettingRow(title = "附加文字",
          value = additionalState.value.ifBlank { "无" },
          onClick = { editing.value = "additional" })
    }
  }
}
