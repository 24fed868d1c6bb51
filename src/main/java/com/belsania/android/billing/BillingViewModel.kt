/*
 * Drives the membership purchase screen for the signed-in account. It loads plans, membership,
 * recent orders and any locally stored pending purchase, and runs the refresh, buy and close
 * actions through PurchaseFlow, BillingApi and Alipay's PayTask. Every action goes through run,
 * which holds one mutex, so only one action proceeds at a time and an overlapping call is dropped.
 * Results reach the StateFlow only while the session that started the work still has the signed-in
 * token. A session change resets state, waits for the running action, then recovers the pending
 * order and reloads.
 */
package com.belsania.android.billing

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alipay.sdk.app.PayTask
import com.belsania.android.PrivacyConsent
import com.belsania.android.account.AccountApi
import com.belsania.android.account.AccountFailure
import com.belsania.android.account.AccountSession
import com.belsania.android.account.AccountViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class BillingViewModel(
    application: Application,
    private val account: AccountViewModel,
    private val api: BillingApi = BillingApi(AccountApi("https://api.example")),
) : AndroidViewModel(application) {
    /**
     * Shared by all actions; its recover, pending, prepare and close calls are always run on
     * Dispatchers.IO here.
     */
    private val flow = PurchaseFlow(api, PendingPurchaseStore(application))
    private val mutex = Mutex()
    private val mutable = MutableStateFlow(State())
    val state = mutable.asStateFlow()
    init {
        viewModelScope.launch { account.sessionState.collectLatest {
            // Clears the previous account's data first, also when the session becomes null on
            // sign-out.
            mutable.value = State()
            val current = it ?: return@collectLatest
            // Waits for an action of the previous session to end, so this load is not dropped.
            mutex.withLock {}
            run(current) {
                withContext(Dispatchers.IO) { flow.recover(current) }
                load(current)
            }
        } }
    }
    /**
     * Compares tokens, so each state write made after a suspension is skipped once another session
     * has replaced this one.
     */
    private fun current(session: AccountSession) = account.sessionState.value?.token == session.token
    private suspend fun load(session: AccountSession) {
        val pending = withContext(Dispatchers.IO) { flow.pending(session) }
        // The pending purchase is published before the network calls, so it still shows if they
        // throw.
        if (current(session)) mutable.update { it.copy(pending = pending) }
        val plans = api.plans()
        val membership = api.membership(session.token)
        val orders = api.recent(session.token)
        if (current(session)) mutable.update { it.copy(membership = membership, plans = plans, orders = orders, pending = pending) }
    }
    private suspend fun run(session: AccountSession, block: suspend () -> Unit) {
        // If another action holds the lock, this returns without touching busy and without
        // reaching finally, so only the holder ever unlocks.
        if (!mutex.tryLock()) return
        if (current(session)) mutable.update { it.copy(busy = true) }
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A 401 for the live session invalidates it, and the collector in init then resets
            // state.
            if (e is AccountFailure && e.status == 401 && current(session)) account.invalidate()
            if (!current(session)) return
            // Re-reads the pending purchase so the user can resume or close it; if that read also
            // fails, the shown value is kept.
            val pending = try {
                withContext(Dispatchers.IO) { flow.pending(session) }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (ignored: Exception) {
                state.value.pending
            }
            // A 409 or 503 gets a fixed text. Other AccountFailures and failed check calls in buy,
            // which throw IllegalStateException, show their own message. Anything else warns
            // against paying twice.
            val text = when {
                e is AccountFailure && e.status == 409 -> "订单状态尚未确认，请先查询原订单"
                e is AccountFailure && e.status == 503 -> "暂未开放购买或支付服务尚未就绪"
                e is AccountFailure -> e.message
                e is IllegalStateException -> e.message
                else -> "请求未确认，请查询原订单，避免重复付款"
            }
            mutable.update { it.copy(pending = pending, message = text) }
        } finally {
            mutex.unlock()
            if (current(session)) mutable.update { it.copy(busy = false) }
        }
    }
    fun refresh() {
        account.sessionState.value?.let { session -> viewModelScope.launch {
            run(session) {
                val order = withContext(Dispatchers.IO) { flow.recover(session) }
                load(session)
                // If recover returns a PAID order, the confirmation text is shown; any other
                // status is worded through paymentStatus.
                if (order != null && current(session)) mutable.update { it.copy(message = if (order.status == "PAID") "支付已确认，会员状态已更新" else "订单${paymentStatus(order.status)}") }
            }
        } }
    }
    fun buy(activity: Activity, plan: MemberPlan) {
        if (!PrivacyConsent.accepted(activity)) return
        val session = account.sessionState.value ?: return
        if (!plan.purchasable) return
        viewModelScope.launch { run(session) {
            val prepared = withContext(Dispatchers.IO) { flow.prepare(session, plan.id) }
            check(current(session)) { "账号已切换" }
            // For example, an order priced at 1800 fen against a plan showing 1500 stops here,
            // before any payment is started.
            check(prepared.order.priceFen == plan.priceFen) { "套餐价格已更新，请刷新后确认" }
            // A prepared order that is no longer PENDING is not paid again; the screen just
            // reloads.
            if (prepared.order.status != "PENDING") { load(session); return@run }
            check(prepared.paymentOrder.isNotBlank()) { "未获取付款信息，请查询原订单" }
            // payV2 is called on Dispatchers.IO, and only its resultStatus entry is kept.
            val resultStatus = withContext(Dispatchers.IO) { PayTask(activity).payV2(prepared.paymentOrder, true)["resultStatus"] }
            if (!current(session)) return@run
            var confirmed: PaymentOrder? = null
            // Poll the order until it reaches a terminal status; a cancelled payment is checked only once.
            repeat(if (resultStatus == "6001") 1 else 3) {
                // Without a 6001 result this makes up to three recover calls, waiting 2 seconds
                // before the second and third, and stops once the order is terminal.
                if (confirmed?.terminal != true) { if (it > 0) delay(2000); confirmed = withContext(Dispatchers.IO) { flow.recover(session) } }
            }
            load(session)
            // An unknown or null status falls back to the cancel text for 6001, otherwise to a
            // warning not to pay again.
            if (current(session)) mutable.update { it.copy(message = when (confirmed?.status) { "PAID" -> "支付已确认，会员已开通"; "CLOSED" -> "订单已关闭"; "REFUNDED" -> "订单已退款"; else -> if (resultStatus == "6001") "已取消付款，可继续原订单或关闭订单" else "支付结果确认中，请查询原订单，避免重复付款" }) }
        } }
    }
    fun closePending() {
        account.sessionState.value?.let { session -> viewModelScope.launch { run(session) {
            // The close result may come back PAID, and the message then reports that the original
            // order was paid.
            val order = withContext(Dispatchers.IO) { flow.close(session) }; load(session)
            if (current(session)) mutable.update { it.copy(message = if (order?.status == "PAID") "原订单已支付，会员状态已更新" else "订单已关闭") }
        } } }
    }
    data class State(val membership: Membership? = null, val plans: List<MemberPlan> = emptyList(), val orders: List<PaymentOrder> = emptyList(), val pending: PendingPurchase? = null, val busy: Boolean = false, val message: String? = null)
}
