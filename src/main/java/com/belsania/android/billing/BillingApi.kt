/*
 * Wraps the membership and order HTTP endpoints of an AccountApi: each method sends one request,
 * adding a token and JSON body where given, and decodes the reply with the shared codec. Order ids
 * are parsed as UUIDs before they go into a path. Two top-level helpers format amounts stored in
 * hundredths and map status codes to display labels.
 */
package com.belsania.android.billing

import com.belsania.android.account.AccountApi
import com.belsania.android.account.AccountFailure
import com.belsania.android.data.codec
import java.math.BigDecimal
import java.util.UUID
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class BillingApi(private val api: AccountApi) {
    suspend fun plans(): List<MemberPlan> = codec.decodeFromString(api.send("GET", "/v1/membership/plans"))
    suspend fun membership(token: String): Membership = codec.decodeFromString(api.send("GET", "/v1/membership", token))
    suspend fun recent(token: String): List<PaymentOrder> = codec.decodeFromString(api.send("GET", "/v1/orders", token))
    suspend fun create(token: String, requestId: String, plan: String): PurchaseReply =
        codec.decodeFromString(api.send("POST", "/v1/orders", token, codec.encodeToString(PurchaseRequest(requestId, plan))))
    suspend fun get(token: String, id: String): PaymentOrder =
        codec.decodeFromString(api.send("GET", "/v1/orders/${uuid(id)}", token))
    /**
     * Any other failure, including a 409 body that is not a JSON object, is rethrown; runCatching
     * turns a parse error into false.
     */
    suspend fun refresh(token: String, id: String): PaymentOrder = try {
        codec.decodeFromString(api.send("POST", "/v1/orders/${uuid(id)}/refresh", token))
    } catch (failure: AccountFailure) {
        // A 409 with code PAYMENT_NOT_CREATED falls back to the stored order.
        if (failure.status == 409 && runCatching {
                codec.parseToJsonElement(failure.responseBody).jsonObject["code"]
                    ?.jsonPrimitive?.content == "PAYMENT_NOT_CREATED"
            }.getOrDefault(false)
        ) get(token, id) else throw failure
    }
    suspend fun close(token: String, id: String): PaymentOrder =
        codec.decodeFromString(api.send("POST", "/v1/orders/${uuid(id)}/close", token))
    /**
     * A malformed id throws IllegalArgumentException before any request is sent.
     */
    private fun uuid(id: String) = UUID.fromString(id).toString()
}

/**
 * Scale 2 divides by 100, then trailing zeros are dropped: 1990 gives "19.9", 2000 gives "20", 5
 * gives "0.05".
 */
fun money(fen: Long) = BigDecimal.valueOf(fen, 2).stripTrailingZeros().toPlainString()

/**
 * Matching is exact, so any unlisted or differently cased code gets the fallback label.
 */
fun paymentStatus(status: String) = when (status) {
    "PAID" -> "已支付"
    "PENDING" -> "待支付 / 待确认"
    "REFUNDED" -> "已退款"
    "CLOSED" -> "已关闭"
    else -> "待查询"
}
