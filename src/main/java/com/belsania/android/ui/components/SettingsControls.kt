/*
 * Shared Compose controls for a settings screen: tappable value rows, switch rows, text fields and
 * a single-choice row that opens a radio-button dialog. Each interactive control runs the lambda
 * from rememberEndEditing before passing the event to the caller. ChoiceRow builds on SettingRow
 * and keeps its dialog's open state locally. Field hands text to DialogTextField and filters
 * numeric input through acceptsNumericInput.
 */
package com.belsania.android.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * The title takes all spare width through weight(1f), which pushes the value to the end. The 48dp
 * minimum height keeps a usable touch target. When enabled is false, the clickable is disabled and
 * onClick never fires.
 */
@Composable
fun SettingRow(title: String, value: String, enabled: Boolean = true, checked: Boolean = false, showDivider: Boolean = true, showBadge: Boolean = false, onClick: () -> Unit) {
    val endEditing = rememberEndEditing()
    Surface(color = MaterialTheme.colorScheme.surfaceContainerLow) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(enabled = enabled) {
                // endEditing runs first, so the caller's onClick always sees its effects already
                // applied.
                endEditing()
                onClick()
            }.padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            // A dot before the value marks news, such as an available update.
            if (showBadge) Badge(Modifier.padding(end = 8.dp).semantics { contentDescription = "有新版本" })
            Text(value, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    // Passing showDivider = false lets a caller leave out the line under a row, such as the last
    // one in a group.
    if (showDivider) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}

/**
 * A switch palette shared by every ToggleRow. The transparent unchecked border removes the outline
 * that the Material 3 defaults draw.
 */
@Composable
fun appSwitchColors(): SwitchColors = SwitchDefaults.colors(
    checkedThumbColor = Color.White,
    checkedTrackColor = Color(0xFF90A5AE),
    uncheckedThumbColor = Color.White,
    uncheckedTrackColor = Color(0xFFC7C7CC),
    uncheckedBorderColor = Color.Transparent,
)

/**
 * Only the Switch reacts to taps; the row itself is not clickable. The divider is always drawn
 * here, unlike in SettingRow.
 */
@Composable
fun ToggleRow(title: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    val endEditing = rememberEndEditing()
    Surface(color = MaterialTheme.colorScheme.surfaceContainerLow) {
        Row(modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            // The title is set as the switch's content description, so accessibility services
            // announce a label for the switch itself.
            Switch(
                checked = checked,
                onCheckedChange = {
                    endEditing()
                    onChange(it)
                },
                modifier = Modifier.semantics { contentDescription = title },
                enabled = enabled,
                colors = appSwitchColors(),
            )
        }
    }
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}

@Composable
fun Field(label: String, value: String, isNumeric: Boolean = false, isDecimal: Boolean = true, enabled: Boolean = true, onChange: (String) -> Unit) {
    // When isNumeric is false, isDecimal is ignored and the keyboard is Text. Numeric with
    // isDecimal gives Decimal; numeric without it gives Number.
    val keyboardType = when {
        !isNumeric -> KeyboardType.Text
        isDecimal -> KeyboardType.Decimal
        else -> KeyboardType.Number
    }
    // Rejected numeric text is dropped without calling onChange. Because the field shows the
    // caller's value, the visible text stays as it was.
    DialogTextField(
        value = value,
        onValueChange = { next -> if (!isNumeric || acceptsNumericInput(next, isDecimal)) onChange(next) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        enabled = enabled,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}

@Composable
fun ChoiceRow(title: String, selected: Int, choices: List<String>, enabled: Boolean = true, change: (Int) -> Unit) {
    // Whether the dialog is open.
    var open by remember { mutableStateOf(false) }
    // An out-of-range selected value shows "未知" instead of throwing. Tapping the row opens the
    // dialog.
    SettingRow(title = title, value = choices.getOrElse(selected) { "未知" }, enabled = enabled) { open = true }
    // The dialog calls the current change, so a pick builds on what the caller holds now, such as
    // a project saved while the dialog was open.
    if (open) AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = { TextButton(onClick = { open = false }) { Text("关闭") } },
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Tapping either the row or its radio button calls change(index) and then closes
                // the dialog, so a choice is applied once.
                choices.forEachIndexed { index, choice ->
                    val select = { change(index); open = false }
                    Row(Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = select), verticalAlignment = Alignment.CenterVertically) {
                        // The radio state comes only from the caller's selected value, not from
                        // the tap itself.
                        RadioButton(selected = selected == index, onClick = select, enabled = enabled)
                        Text(choice)
                    }
                }
            }
        },
    )
}

/**
 * Each label pairs a length unit with an area unit. Some entries mix scales, for example
 * millimetres with square metres.
 */
val units = listOf("mm, mm²", "cm, cm²", "in, in²", "mm, m²", "cm, m²", "in, ft²")
