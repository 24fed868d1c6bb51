/*
 * Builds a membership section for a column: a padded summary of the billing membership, a divider,
 * then two rows. Neither row opens anything itself; one sets membershipOpen and the other sets
 * ordersOpen to true, and the caller must react to those flags and later reset them. Both the
 * summary and the first row's label read billingState.value, so they follow billing changes on
 * recomposition.
 */
package com.belsania.android.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belsania.android.billing.BillingViewModel
import com.belsania.android.billing.MembershipSummary
import com.belsania.android.ui.components.SettingRow

@Composable
internal fun ColumnScope.MembershipAndOrdersContent(
    billingState: State<BillingViewModel.State>,
    membershipOpen: MutableState<Boolean>,
    ordersOpen: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            MembershipSummary(billingState.value.membership)
        }
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
        // 会员套餐入口
        val membership = billingState.value.membership
        // Shows the renew label only when a membership exists and is active; a null or inactive
        // membership falls back to the view-plans label.
        SettingRow(
            if (membership != null && membership.active) "续费会员" else "查看会员套餐",
            "",
            onClick = { membershipOpen.value = true },
        )
        SettingRow(
            "订单记录",
            "",
            onClick = { ordersOpen.value = true },
        )
    }
}
