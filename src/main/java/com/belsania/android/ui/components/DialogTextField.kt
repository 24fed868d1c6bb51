package com.belsania.android.ui.components

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * A text field for dialogs that can select its existing text, focus itself, and show the
 * keyboard.
 */
@Composable
fun DialogTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: @Composable () -> Unit,
    autoFocus: Boolean = true,
    singleLine: Boolean = false,
    minLines: Int = 1,
    maxLines: Int = Int.MAX_VALUE,
    isError: Boolean = false,
    supportingText: (@Composable () -> Unit)? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    enabled: Boolean = true,
) {
    // Back-dismissing the keyboard would otherwise leave this field focused with no keyboard
    // showing.
    ClearFocusWhenKeyboardHides()
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // When auto-focusing, the whole value starts out selected; otherwise the cursor is at the end.
    var state by remember {
        mutableStateOf(
            TextFieldValue(
                text = value,
                selection = if (autoFocus) TextRange(0, value.length) else TextRange(value.length),
            ),
        )
    }
    // Adopt external value changes, placing the cursor at the end.
    val fieldValue = if (state.text == value) {
        state
    } else {
        // Drop the IME composing range, since its offsets may not fit the new text.
        state.copy(text = value, selection = TextRange(value.length), composition = null)
    }
    // Saving after composition keeps the chosen selection on later recompositions while the text
    // still matches.
    SideEffect { state = fieldValue }

    val fieldModifier = modifier.focusRequester(focusRequester)
    // The change handler stores the full value first, so when the caller echoes the same text
    // back, the selection is kept.
    OutlinedTextField(
        value = fieldValue,
        onValueChange = {
            state = it
            onValueChange(it.text)
        },
        modifier = fieldModifier,
        enabled = enabled,
        label = label,
        supportingText = supportingText,
        isError = isError,
        keyboardOptions = keyboardOptions,
        singleLine = singleLine,
        minLines = minLines,
        maxLines = maxLines,
    )
    // Wait one frame, then request focus and show the keyboard.
    LaunchedEffect(autoFocus) {
        if (!autoFocus) return@LaunchedEffect
        // Wait one frame so the focusRequester modifier is attached; requestFocus on an unattached
        // requester throws.
        withFrameNanos { }
        focusRequester.requestFocus()
        keyboard?.show()
    }
}
