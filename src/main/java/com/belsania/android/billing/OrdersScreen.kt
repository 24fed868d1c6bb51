/*
 * Shows the order history inside a `SettingsPage`, with a refresh action in the top bar that is
 * disabled while billing is busy. Each order becomes a list row: plan title and price, creation
 * date, and payment status on the right. An empty order list shows a single placeholder row.
 */
package com.belsania.android.billing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belsania.android.settings.SettingsPage

/** The order history: plan, price, payment status and date of each order. */
@Composable
fun OrdersScreen(state: BillingViewModel.State, refresh: () -> Unit, dismiss: () -> Unit) {
    // Refresh is disabled while busy, so a second tap cannot start a request while one is running.
    SettingsPage("订单记录", dismiss, { TextButton(onClick = refresh, enabled = !state.busy) { RefreshLabel() } }) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The placeholder is added only when the list is empty, and `items` then adds nothing
            // after it.
            if (state.orders.isEmpty()) item { ListItem(headlineContent = { Text("暂无订单") }) }
            // Rows are keyed by order id, and LazyColumn rejects duplicate keys, so each order id
            // must be unique in `state.orders`.
            items(state.orders, key = { it.id }) { order ->
                val plan = state.plans.firstOrNull { it.id == order.plan }?.title ?: order.plan
                ListItem(
                    headlineContent = { Text("$plan · ¥${money(order.priceFen)}") },
                    supportingContent = { Text(date(order.createdAt)) },
                    trailingContent = { Text(paymentStatus(order.status)) },
                )
            }
        }
    }
}
