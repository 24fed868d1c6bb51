/*
 * Hosts snackbars only away from home, the opposite of SnackbarWhenHome's condition on the same
 * flag.
 */
package com.belsania.android

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

@Composable
internal fun SnackbarUnlessHome(
    atHome: Boolean,
    snack: SnackbarHostState,
) {
    if (!atHome) SnackbarHost(snack)
}
