/*
 * Renders a button that copies the base options with the typed text placed in one numeric field
 * and hands the result to update, together with the Long paired with base. The button is enabled
 * only while editing is allowed and the text parses as a finite, non-negative number. The callback
 * passed to update clears editingNumber.
 */
package com.belsania.android.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.belsania.android.library.LibraryViewModel

import kotlinx.coroutines.CoroutineScope

/** Button that applies the edited number to the option named by [key]. */
internal class ApplyNumberButton(
    private val editable: Boolean,
    private val revision: Long,
    private val scope: CoroutineScope,
    private val model: LibraryViewModel,
    private val owner: String,
    private val editBase: MutableState<Pair<ProjectDefaults, Long>?>,
    private val base: Pair<ProjectDefaults, Long>,
    private val key: String,
    private val value: MutableState<String>,
    private val editingNumber: MutableState<String?>,
    private val pending: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Only a finite, non-negative number can be applied.
        val number = value.value.toDoubleOrNull()
        // For example, "2.5" enables the button, while "-1" or empty text (which parses to null)
        // keeps it disabled.
        val finite = number != null && number.isFinite() && number >= 0.0
        // The lambda reads value.value when it is pressed, so it writes the current text rather
        // than the text seen during composition.
        TextButton(onClick = remember(revision, editable, scope, model, owner, editBase, base, key, value, editingNumber) { {
                // Any key other than "kerf" writes to minTrimDimension.
                val next = base.first.options.let { current ->
                    if (key == "kerf") current.copy(cutThickness = value.value)
                    else current.copy(minTrimDimension = value.value)
                }
                // The option stores the raw string as typed, not the parsed number.
                update(
                    revision, editable, scope, pending, model, owner, editBase,
                    base.first.copy(options = next), base.second
                ) { editingNumber.value = null }
            } }, enabled = editable && finite) { Text("更新") }
    }
}
