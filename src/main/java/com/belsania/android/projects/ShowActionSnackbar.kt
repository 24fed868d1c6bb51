/*
 * Shows a snackbar after dismissing the current one, so the new message doesn't wait behind it.
 */
package com.belsania.android.projects

import androidx.compose.material3.SnackbarHostState

internal suspend fun showActionSnackbar(actionSnackbar: SnackbarHostState, message: String) {
    actionSnackbar.currentSnackbarData?.dismiss()
    actionSnackbar.showSnackbar(message)
}
