// Stand-in for the Alipay SDK's AuthTask (com.alipay.sdk:alipaysdk-android), which reaches a
// sign-in service that can't be had here. It grants every authorisation: the auth code names the
// challenge that the stand-in server put in the authorisation info (its target_id), plus a fresh
// identity, so each sign-in is a new user of that server.
package com.alipay.sdk.app

import android.app.Activity
import java.util.UUID

class AuthTask(@Suppress("UNUSED_PARAMETER") activity: Activity) {
    fun authV2(info: String, showLoading: Boolean): Map<String, String> {
        val challenge = info.split('&').firstOrNull { it.startsWith("target_id=") }?.substringAfter('=').orEmpty()
        val code = "$challenge.${UUID.randomUUID()}"
        return mapOf(
            "resultStatus" to "9000",
            "result" to "success=true&result_code=200&auth_code=$code&scope=kuaijie",
            "memo" to "",
        )
    }
}
