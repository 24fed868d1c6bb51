/*
 * Draws a full-width close button inside a column; tapping it only sets the caller-owned closing
 * flag to true, so whoever observes that flag does the actual closing.
 */
package com.belsania.android.account

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

@Composable
internal fun ColumnScope.CloseButtonContent(
    accountState: State<AccountViewModel.State>,
    closing: MutableState<Boolean>,
) {
    // Reading accountState here ties the button to it, disabling it whenever busy is set.
    TextButton(
        modifier = Modifier.fillMaxWidth(),
        onClick = { closing.value = true },
        enabled = !accountState.value.busy,
    ) {
        Text("关闭")
    }
}
