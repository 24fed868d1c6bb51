/*
 * Drives a purchase through the billing API while storing one pending purchase per user, so an
 * interrupted payment can be resumed. prepare saves a new request id before calling the API, so a
 * retry sends the same id. recover and close then work from that stored record.
 */
package com.belsania.android.billing

import com.belsania.android.account.AccountSession
import java.util.UUID

class PurchaseFlow(
    private val api: BillingApi,
    private val storage: PendingPurchases,
) {
    fun pending(who: AccountSession) = storage.read(who.userId)

    suspend fun prepare(who: AccountSession, plan: String): PurchaseReply {
        // A stored purchase for a different plan blocks the new one. The same plan reuses its
        // request id.
        val pending = pending(who)?.also {
            check(it.plan == plan) { "请先处理当前订单，再选择其他套餐" }
        } ?: PendingPurchase(UUID.randomUUID().toString(), plan).also { storage.save(who.userId, it) }

        val reply = api.create(who.token, pending.requestId, pending.plan)
        // A reply for another user, request id or plan throws, leaving the record in place for
        // recover.
        val ok = reply.order.ownerId == who.userId && reply.order.requestId == pending.requestId && reply.order.plan == pending.plan
        check(ok) { "订单响应无效，请查询原订单" }
        storage.save(who.userId, if (reply.order.terminal) null else pending.copy(orderId = reply.order.id))
        return reply
    }

    suspend fun recover(who: AccountSession): PaymentOrder? {
        val base = pending(who) ?: return null
        val pending = if (base.orderId == null) {
            // With no order id yet, the order is found by request id among recent orders. If none
            // matches, recover returns null and keeps the record.
            val order = api.recent(who.token).firstOrNull { it.requestId == base.requestId } ?: return null
            base.copy(orderId = order.id).also { storage.save(who.userId, it) }
        } else base

        return api.refresh(who.token, pending.orderId!!).also {
            check(it.ownerId == who.userId && it.requestId == pending.requestId) { "订单归属验证失败" }
            if (it.terminal) storage.save(who.userId, null)
        }
    }

    suspend fun close(who: AccountSession): PaymentOrder? {
        val pending = pending(who) ?: return null
        val order = pending.orderId?.let { api.close(who.token, it) }
        // A non-terminal close result throws and keeps the record. With no order id, the record is
        // just dropped.
        check(order == null || order.terminal) { "订单关闭未确认，请查询支付结果" }
        storage.save(who.userId, null)
        return order
    }
}
