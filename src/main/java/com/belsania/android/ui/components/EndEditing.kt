/*
 * Offers two ways to end editing: an action that clears focus and hides the keyboard on demand,
 * and an effect that clears focus when the keyboard is dismissed some other way. The effect checks
 * keyboard visibility from root window insets on every global layout pass and acts only on a
 * change from visible to hidden.
 */
package com.belsania.android.ui.components

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Returns an action that clears focus and hides the keyboard.
 */
@Composable
fun rememberEndEditing(): () -> Unit {
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    return {
        focusManager.clearFocus()
        keyboard?.hide()
    }
}

/**
 * Clears Compose focus when the IME goes from visible to hidden.
 */
@Composable
fun ClearFocusWhenKeyboardHides() {
    val focusManager = LocalFocusManager.current
    val view = LocalView.current
    DisposableEffect(view, focusManager) {
        // Starting from the current visibility means a keyboard that is already hidden does not
        // count as a change.
        var wasVisible = isImeVisible(view)
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val visible = isImeVisible(view)
            if (wasVisible && !visible) {
                focusManager.clearFocus()
            }
            wasVisible = visible
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        // If the view or focus manager changes, the old listener is removed so it cannot clear
        // focus through a stale manager.
        onDispose {
            view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
    }
}

private fun isImeVisible(view: View): Boolean {
    // When the view has no window insets yet, the keyboard counts as hidden.
    val insets = ViewCompat.getRootWindowInsets(view) ?: return false
    return insets.isVisible(WindowInsetsCompat.Type.ime())
}
