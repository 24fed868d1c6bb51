/*
 * Builds the account page and the account info card. While `state.userId` is null it shows the
 * sign-in card; otherwise it shows the profile card with logout, the membership and orders card,
 * and the closing button. The account and billing states are wrapped with `rememberUpdatedState`,
 * so child pieces that keep the `State` object always read the latest values. Children raise a
 * page through `opener`, which turns each plain open callback into a Boolean flag that they set to
 * true.
 */
package com.belsania.android.account

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import com.belsania.android.billing.BillingViewModel

/** The account page: the sign-in card while signed out, else the profile, membership and closing. */
@Composable
internal fun AccountScreenContent(
    state: AccountViewModel.State,
    model: AccountViewModel,
    activity: Activity?,
    onShowInfo: () -> Unit,
    displayName: String,
    avatar: State<ImageBitmap?>,
    billing: BillingViewModel.State,
    onShowMembership: () -> Unit,
    onShowOrders: () -> Unit,
    onShowLogout: () -> Unit,
    onShowClosure: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The `State` object stays the same across recompositions while its value follows `state`, so
    // a child that holds it never reads a stale account state.
    val accountState = rememberUpdatedState(state)
    val billingState = rememberUpdatedState(billing)
    Column(modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        state.message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // A null `userId` means signed out; any non-null id, even an empty one, shows the
        // signed-in cards.
        if (state.userId == null) {
            Card { SignInCardContent(model, activity, accountState) { Text("支付宝登录") } }
        } else {
            Card {
                AccountScreenProfileContent(opener(onShowInfo), displayName, avatar, { Text("账号信息") }) {
                    // Logout is disabled while the model is busy, so it cannot start while a login
                    // or another request is still running.
                    TextButton(onClick = onShowLogout, enabled = !state.busy) { Text("退出登录") }
                }
            }
            // The billing state goes in as the updated `State` wrapper, not as the plain value, so
            // the card reads current membership data.
            Card { MembershipAndOrdersContent(billingState, opener(onShowMembership), opener(onShowOrders)) }
            CloseButtonContent(accountState, opener(onShowClosure))
        }
    }
}

/** The account info card: avatar, name and account id. */
@Composable
internal fun AccountCardContent(displayName: String, avatar: State<ImageBitmap?>, state: AccountViewModel.State) {
    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        AccountAvatar(avatar.value)
        Text(displayName, style = MaterialTheme.typography.titleLarge)
        // `orEmpty` prints an empty id when `userId` is null, for example if this card is shown
        // just after sign-out.
        Text("账号 ID：${state.userId.orEmpty()}", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** A flag the pieces set to true, handed on as a call that opens a page. */
private fun opener(open: () -> Unit): MutableState<Boolean> = object : MutableState<Boolean> {
    // Reading always gives false, so the flag never stays raised. Setting true calls `open` at
    // once, and setting false does nothing. For example, `opener(onShowInfo).value = true` runs
    // `onShowInfo`, and the next read still returns false.
    override var value: Boolean
        get() = false
        set(next) { if (next) open() }
    override fun component1() = value
    // The destructured setter goes through the same `value` setter, so `val (_, set) = flag;
    // set(true)` also opens the page.
    override fun component2(): (Boolean) -> Unit = { value = it }
}
