package com.belsania.android.account

/**
 * The auth code in AuthTask's answer; a refused or cancelled authorisation throws
 * IllegalStateException with the message the user sees.
 */
fun authorizationCode(result: Map<String, String>): String {
    check(result["resultStatus"] != "6001") { "已取消支付宝授权" }
    val fields = result["result"].orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
    check(result["resultStatus"] == "9000" && fields["result_code"] == "200") { "支付宝授权未成功，请重试" }
    return fields["auth_code"]?.takeIf { it.isNotBlank() } ?: error("支付宝授权未返回授权码，请重试")
}
