/*
 * Hosts snackbars only at home; for any flag value, exactly one of this and SnackbarUnlessHome
 * composes a host.
 */
package com.belsania.android

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

@Composable
internal fun SnackbarWhenHome(
    atHome: Boolean,
    snack: SnackbarHostState,
) {
    if (atHome) SnackbarHost(snack)
}
