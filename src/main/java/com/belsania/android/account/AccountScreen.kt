/*
 * Builds the account settings page. It reads account state from AccountViewModel and billing state
 * from a billing model derived from that view model, and passes both to AccountScreenContent.
 * Sub-screens and a logout dialog are layered on top of the page. Each overlay is driven by its
 * own local boolean flag: a content callback sets it to true, and the overlay's dismiss action
 * sets it back. Billing data is refreshed whenever a user id is present.
 */
package com.belsania.android.account

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belsania.android.billing.MembershipScreen
import com.belsania.android.billing.OrdersScreen
import com.belsania.android.billing.billingModel
import com.belsania.android.settings.SettingsPage

@Composable fun AccountScreen(dismiss: () -> Unit, model: AccountViewModel = viewModel()) {
    val state by model.state.collectAsStateWithLifecycle()
    val avatar = rememberAccountAvatar(state.userId, state.avatarUrl)
    // The AccountProfile is rebuilt on each recomposition only to derive the shown name, and a
    // null userId is passed to it as an empty string.
    val displayName = AccountProfile(state.userId.orEmpty(), state.nickname, state.avatarUrl).displayName
    // The result is null when no Activity is found behind the composition's context, so the
    // content must accept a missing activity.
    val activity = LocalContext.current.activity()
    val billing = billingModel(model)
    val billingState by billing.state.collectAsStateWithLifecycle()
    var showInfo by remember { mutableStateOf(false) }
    var showOrders by remember { mutableStateOf(false) }
    // The effect is keyed on userId, so it reruns whenever the id changes. Billing is refreshed
    // only when an id exists, and nothing is fetched while the id is null.
    LaunchedEffect(state.userId) { if (state.userId != null) billing.refresh() }
    var showMembership by remember { mutableStateOf(false) }
    var showClosure by remember { mutableStateOf(false) }
    var showLogout by remember { mutableStateOf(false) }
    SettingsPage("个人账号", dismiss) { padding ->
        AccountScreenContent(
            state = state,
            model = model,
            activity = activity,
            onShowInfo = { showInfo = true },
            displayName = displayName,
            avatar = avatar,
            billing = billingState,
            onShowMembership = { showMembership = true },
            onShowOrders = { showOrders = true },
            onShowLogout = { showLogout = true },
            onShowClosure = { showClosure = true },
            modifier = Modifier.padding(padding),
        )
    }
    // The overlay flags are independent of each other, so each overlay shows exactly while its own
    // flag is true.
    if (showClosure) AccountClosureScreen(model, { showClosure = false })
    if (showInfo) SettingsPage("账号信息", { showInfo = false }) { inner -> Column(Modifier.padding(inner).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) { Card { AccountCardContent(displayName, avatar, state) } } }
    // OrdersScreen receives the refresh function so it can reload billing data without going
    // through this screen.
    if (showOrders) OrdersScreen(billingState, billing::refresh) { showOrders = false }
    if (showMembership) MembershipScreen(model) { showMembership = false }
    // The confirm button clears the flag before calling logout, so the dialog closes regardless of
    // what logout does to the state.
    if (showLogout) AlertDialog({ showLogout = false }, { TextButton({ showLogout = false; model.logout() }) { Text("确认退出") } }, dismissButton = { TextButton({ showLogout = false }) { Text("取消") } }, title = { Text("确认退出登录？") }, text = { Text("退出后云端备份不受影响。") })
}
/**
 * Unwraps nested ContextWrapper layers through baseContext until it reaches an Activity. It
 * returns null when the chain ends at a context that is neither an Activity nor a wrapper.
 */
private fun Context.activity(): Activity? = when (this) { is Activity -> this; is ContextWrapper -> baseContext.activity(); else -> null }
