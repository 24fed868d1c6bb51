// Stand-in for the Alipay SDK's AuthTask (com.alipay.sdk:alipaysdk-android), which reaches a
// sign-in service that can't be had here. It grants every authorisation as the device's one Alipay
// identity, kept in the app's files as the Alipay app keeps its signed-in account: the auth code
// names the challenge that the stand-in server put in the authorisation info (its target_id), plus
// that identity, so the same device always signs in as the same user of that server.
package com.alipay.sdk.app

import android.app.Activity
import java.io.File
import java.util.UUID

class AuthTask(private val activity: Activity) {
    fun authV2(info: String, showLoading: Boolean): Map<String, String> {
        val challenge = info.split('&').firstOrNull { it.startsWith("target_id=") }?.substringAfter('=').orEmpty()
        val account = File(activity.filesDir, "alipay-identity")
        val identity = synchronized(AuthTask::class.java) {
            if (!account.exists()) account.writeText(UUID.randomUUID().toString())
            account.readText()
        }
        return mapOf(
            "resultStatus" to "9000",
            "result" to "success=true&result_code=200&auth_code=$challenge.$identity&scope=kuaijie",
            "memo" to "",
        )
    }
}
