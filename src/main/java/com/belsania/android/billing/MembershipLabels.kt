/*
 * Holds fixed Chinese texts for billing buttons, dialogs and the plan card. `PlanPurchaseLabel`
 * and `PlanUnavailableLabel` choose their text from `BillingViewModel.State`. The other labels
 * take no state and always draw the same text.
 */
package com.belsania.android.billing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable fun OrdersButtonLabel() = Text("订单记录")
@Composable fun BuyConfirmLabel() = Text("去支付")
@Composable fun CancelLabel() = Text("取消")
@Composable fun ClosingTitle() = Text("关闭待支付订单？")
@Composable fun ClosingText() = Text("关闭后该订单不能再付款。如已付款，请先查询支付结果。")
@Composable fun ClosePendingLabel() = Text("关闭订单")
@Composable fun KeepPendingLabel() = Text("暂不关闭")
@Composable fun PlanLabel(plan: MemberPlan) = Text(plan.title)
@Composable fun PendingCheckLabel() = Text("查询支付结果")
@Composable fun PendingCloseLabel() = Text("关闭订单")
@Composable fun RefreshLabel() = Text("刷新")

@Composable
fun PlanPurchaseLabel(plan: MemberPlan, state: BillingViewModel.State) = Text(
    when {
        // A pending order is checked first. An active member who also has a pending order sees the
        // continue-payment text, not the renewal text.
        state.pending != null -> "继续支付"
        // `active == true` treats a null membership the same as an inactive one, so the label
        // offers a new purchase.
        state.membership?.active == true -> "续费${plan.title}"
        else -> "开通${plan.title}"
    },
)

@Composable
fun PlanUnavailableLabel(state: BillingViewModel.State) = Text(if (state.busy) "正在加载套餐" else "暂无可购买的套餐")

/** The plan's benefits, as the membership page describes them. */
@Composable
fun PlanCardContent() {
    // Lists the member benefits as three fixed lines with 8dp gaps; nothing here depends on the
    // chosen plan.
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("会员权益", style = MaterialTheme.typography.titleMedium)
        Text("有效期内计算不扣免费次数")
        Text("按自然月计算有效期，到期不自动续费")
    }
}
