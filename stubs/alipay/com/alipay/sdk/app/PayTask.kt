// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk:alipaysdk-android), which reaches a
// payment service that can't be had here. It always answers unpaid: the user cancelled (6001).
package com.alipay.sdk.app

import android.app.Activity

class PayTask(@Suppress("UNUSED_PARAMETER") activity: Activity) {
    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> =
        mapOf("resultStatus" to "6001", "result" to "", "memo" to "用户中途取消")
}
