/*
 * Draws the membership purchase page and its dialogs from the state of an Activity-scoped
 * BillingViewModel. MembershipScreen collects that state and the account session, refreshes on
 * each resume, and keeps three pieces of local UI state: the plan awaiting confirmation, whether
 * the orders overlay is open, and whether the close-pending dialog is open. MembershipContent
 * takes the state plus callbacks and picks the plan to show, preferring the plan of any pending
 * order. It enables purchase only when no other order is pending. Purchases and closing a pending
 * order both go through the model after the user confirms in a dialog.
 */
package com.belsania.android.billing

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belsania.android.account.AccountViewModel
import com.belsania.android.settings.SettingsPage
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Follows baseContext through nested ContextWrappers until it reaches an Activity, and returns
 * null if the chain ends at any other Context.
 */
private fun Context.activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activity()
    else -> null
}

/**
 * Formats epoch milliseconds in the device's default time zone, so 0 becomes "1970-01-01 08:00" on
 * a UTC+8 device.
 */
fun date(value: Long): String =
    Instant.ofEpochMilli(value).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))

/**
 * Returns the BillingViewModel held in the host Activity's ViewModelStore, so every call within
 * one Activity shares a single instance.
 */
@Composable
fun billingModel(account: AccountViewModel): BillingViewModel {
    val context = LocalContext.current
    // Throws IllegalStateException when no Activity can be found, and likewise on the next line
    // when the Activity is not a ViewModelStoreOwner.
    val activity = context.activity() ?: error("会员页面需要 Activity")
    val owner = activity as? ViewModelStoreOwner ?: error("会员页面需要 Activity")
    // The factory is rebuilt when the account changes, but viewModel() only calls it when the
    // store has no BillingViewModel yet. An existing instance is returned unchanged.
    val factory = remember(account) {
        object : ViewModelProvider.Factory {
            /**
             * The cast is unchecked because T is erased. The factory ignores modelClass and always
             * builds a BillingViewModel with the application context.
             */
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                BillingViewModel(context.applicationContext as Application, account) as T
        }
    }
    // Uses the default key, which is derived from the class name.
    return viewModel(viewModelStoreOwner = owner, factory = factory)
}

@Suppress("LongParameterList")
@Composable
fun MembershipScreen(account: AccountViewModel, dismiss: () -> Unit) {
    // Draws nothing when no Activity is reachable. The Activity is needed later to launch a
    // purchase.
    val activity = LocalContext.current.activity() ?: return
    val model = billingModel(account)
    val state by model.state.collectAsStateWithLifecycle()
    val session by account.sessionState.collectAsStateWithLifecycle()
    // These dialog flags use remember rather than rememberSaveable, so a configuration change
    // closes any open dialog or overlay.
    var confirming by remember { mutableStateOf<MemberPlan?>(null) }
    var orders by remember { mutableStateOf(false) }
    var closing by remember { mutableStateOf(false) }
    // Keyed on the user id, so the effect restarts and refreshes after login, logout or an account
    // switch, as well as on every resume. Nothing needs undoing on pause.
    LifecycleResumeEffect(session?.userId) {
        model.refresh()
        onPauseOrDispose {}
    }

    // The action slot opens the orders overlay, and the content receives the page padding.
    SettingsPage("会员", dismiss, {
        TextButton(onClick = { orders = true }) { OrdersButtonLabel() }
    }) { pad ->
        MembershipContent(
            state = state,
            loggedIn = session != null,
            refresh = model::refresh,
            choose = { confirming = it },
            closePending = { closing = true },
            modifier = Modifier.padding(pad),
        )
    }

    // The overlay sits above the page until its close callback clears the flag.
    if (orders) OrdersScreen(state, model::refresh) { orders = false }

    // The title reads as "continue paying" when an order is already pending. The flag is cleared
    // before buy runs so the dialog is gone while the purchase flow starts.
    confirming?.let { plan ->
        AlertDialog(
            onDismissRequest = { confirming = null },
            title = { Text((if (state.pending == null) "购买" else "继续支付") + plan.title) },
            text = {
                Text(
                    "¥${money(plan.priceFen)}，有效期${plan.months}个自然月，不自动续费。支付结果以订单查询为准。",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirming = null
                    model.buy(activity, plan)
                }) { BuyConfirmLabel() }
            },
            dismissButton = { TextButton(onClick = { confirming = null }) { CancelLabel() } },
        )
    }
    // Asks for confirmation before the model closes the pending order. Dismissing the dialog keeps
    // the order.
    if (closing) {
        AlertDialog(
            onDismissRequest = { closing = false },
            title = { ClosingTitle() },
            text = { ClosingText() },
            confirmButton = {
                TextButton(onClick = {
                    closing = false
                    model.closePending()
                }) { ClosePendingLabel() }
            },
            dismissButton = { TextButton(onClick = { closing = false }) { KeepPendingLabel() } },
        )
    }
}

@Composable
fun MembershipSummary(membership: Membership?, loggedIn: Boolean = true) {
    // Branch order matters. Being logged out wins, then a missing membership, then an active one.
    // An inactive membership with an expiry date reads as expired, and only one with no expiry
    // date shows the free-calculation count.
    val title = when {
        !loggedIn -> "登录后开通会员"
        membership == null -> "正在查询会员"
        membership.active -> "会员已开通"
        membership.expiresAt != null -> "会员已到期"
        else ->
            "剩余 ${membership.freeCalculationsRemaining} 次免费计算"
    }
    Text(title, style = MaterialTheme.typography.titleLarge)
    // The free-trial note appears only for a logged-in user without an active membership.
    if (loggedIn && membership != null && !membership.active) {
        Text(
            text = "新用户可免费计算5次，成功生成结果才扣次，失败或取消不扣。会员有效期内不扣免费次数。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // The expiry line depends only on expiresAt, so it also appears for active and expired
    // memberships.
    membership?.expiresAt?.let {
        Text(
            "到期时间：${date(it)}",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Suppress("LongParameterList")
@Composable
fun MembershipContent(
    state: BillingViewModel.State,
    loggedIn: Boolean,
    refresh: () -> Unit,
    choose: (MemberPlan) -> Unit,
    closePending: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The id survives configuration changes. If no plan has this id, the fallback below picks the
    // first plan, and selected is null when plans is empty. For example, with a pending plan
    // "yearly" and "monthly" stored here, "yearly" is shown.
    var selectedId by rememberSaveable { mutableStateOf("monthly") }
    // 有待支付订单时以其套餐为准，找不到时取第一个套餐。
    val selected = state.plans.firstOrNull { it.id == (state.pending?.plan ?: selectedId) }
        ?: state.plans.firstOrNull()
    // The inner column takes the remaining height through weight(1f) and scrolls, while the bottom
    // purchase bar stays fixed.
    Column(modifier.fillMaxSize()) {
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            if (loggedIn && state.plans.isNotEmpty()) {
                SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                    // While an order is pending, only that order's plan stays tappable, and every
                    // button is disabled while busy.
                    state.plans.forEachIndexed { index, plan ->
                        SegmentedButton(
                            selected = selected?.id == plan.id,
                            onClick = { selectedId = plan.id },
                            shape = SegmentedButtonDefaults.itemShape(index, state.plans.size),
                            enabled = !state.busy && (
                                state.pending == null || state.pending.plan == plan.id
                                ),
                            label = { PlanLabel(plan) },
                        )
                    }
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                MembershipSummary(state.membership, loggedIn)
                selected?.let {
                    Text(
                        "${it.title} · ${it.months}个自然月",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Shown while the model reports busy, the same flag that disables every action button
            // here.
            if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.message?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Card { PlanCardContent() }
            if (loggedIn) {
                // A pending order gets its own card for checking the result or closing the order,
                // and both are disabled while busy.
                state.pending?.let {
                    Card {
                        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("待确认的订单", style = MaterialTheme.typography.titleMedium)
                            Text("如已付款，请先查询结果，避免重复支付。", style = MaterialTheme.typography.bodyMedium)
                            TextButton(
                                onClick = refresh,
                                enabled = !state.busy,
                                contentPadding = PaddingValues(vertical = 8.dp),
                                modifier = Modifier.fillMaxWidth(),
                            ) { PendingCheckLabel() }
                            TextButton(
                                onClick = closePending,
                                enabled = !state.busy,
                                contentPadding = PaddingValues(vertical = 8.dp),
                                modifier = Modifier.fillMaxWidth(),
                            ) { PendingCloseLabel() }
                        }
                    }
                }
                // Manual refresh for logged-in users, which is separate from the automatic refresh
                // on resume.
                TextButton(
                    onClick = refresh,
                    enabled = !state.busy,
                    contentPadding = PaddingValues(vertical = 8.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) { RefreshLabel() }
            }
        }
        // The purchase bar is shown only when logged in.
        if (loggedIn) Surface(tonalElevation = 2.dp) {
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (selected != null) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("¥${money(selected.priceFen)}", style = MaterialTheme.typography.headlineMedium)
                        Text("${selected.months}个自然月", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // Buying requires a purchasable plan with a positive price, no busy work, and
                    // no pending order for a different plan. A plan priced at 0 fen therefore
                    // stays disabled.
                    Button(
                        onClick = { choose(selected) },
                        enabled = selected.purchasable && selected.priceFen > 0 && !state.busy &&
                            (state.pending == null || state.pending.plan == selected.id),
                        modifier = Modifier.fillMaxWidth(),
                    ) { PlanPurchaseLabel(selected, state) }
                } else {
                    // When no plan exists, a disabled button still fills the slot, and its label
                    // comes from the state.
                    Button(
                        onClick = {},
                        enabled = false,
                        modifier = Modifier.fillMaxWidth(),
                    ) { PlanUnavailableLabel(state) }
                }
                // The note changes with whether a membership is currently active.
                Text(
                    if (state.membership?.active == true) "续费接在当前到期时间之后，不自动扣款。" else "支付后开通，手动续费，不自动扣款。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
