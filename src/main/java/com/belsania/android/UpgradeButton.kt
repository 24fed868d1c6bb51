/*
 * Shows a full-width upgrade button with the remaining free-calculation quota, only for signed-in
 * users without an active membership; tapping it sets the upgrade prompt flag.
 */
package com.belsania.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belsania.android.account.AccountSession
import com.belsania.android.billing.BillingViewModel

@Composable
internal fun UpgradeButton(
    session: State<AccountSession?>,
    billingState: State<BillingViewModel.State>,
    upgradePrompt: MutableState<Boolean>,
) {
    session.value ?: return
    // No button until membership data has loaded.
    val quota = billingState.value.membership ?: return
    if (quota.active) return
    TextButton(
        onClick = { upgradePrompt.value = true },
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
    ) {
        // The reserved count is appended only when positive: 2 reserved adds a parenthesised 2,
        // while 0 adds nothing.
        val reserved = if (quota.freeCalculationsReserved > 0) {
            "（${quota.freeCalculationsReserved} 次计算中）"
        } else ""
        Text(
            "剩余 ${quota.freeCalculationsRemaining} 次免费计算$reserved · 开通会员",
        )
    }
}
