/*
 * Turns a failed account-closure request into a message for the user, with the server's error code
 * taking precedence over the HTTP status.
 */
package com.belsania.android.account

import com.belsania.android.data.codec
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

fun closureFailure(error: Exception): String {
    val code = (error as? AccountFailure)?.let {
        // If the error is another exception type, or the body has no parseable code, the result is
        // null and the else branch applies.
        runCatching { codec.parseToJsonElement(it.responseBody).jsonObject["code"]?.jsonPrimitive?.content }.getOrNull()
    }
    return when (code) {
        "CLOSURE_PENDING_ORDER" -> "还有未完成的订单，请先在订单记录中查询或关闭订单。"
        "CLOSURE_RUNNING_CALCULATION" -> "还有任务正在计算，请先结束计算再注销。"
        "CLOSURE_PENDING_REFUND" -> "退款尚未确认，请等待处理完成后再注销。"
        "CLOSURE_IDENTITY_MISMATCH" -> "支付宝身份与当前账号不一致，未执行注销。"
        "CLOSURE_CONFIRMATION_REQUIRED" -> "请确认注销内容及会员权益影响。"
        else -> if ((error as? AccountFailure)?.status == 404) "注销服务尚未上线，请联系 support@mail.example。"
        else "注销未确认，请检查网络并重新核实账号状态后重试。"
    }
}
