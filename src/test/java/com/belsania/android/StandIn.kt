package com.belsania.android

import android.app.Activity
import com.alipay.sdk.app.AuthTask
import com.belsania.android.account.AccountApi
import com.belsania.android.account.AccountSession
import com.belsania.android.account.authorizationCode
import com.belsania.stubs.StubServer
import kotlinx.coroutines.runBlocking

/** Test helpers over the stand-in server: a new user signed in as the app does it. */
object StandIn {
    fun signIn(): AccountSession = runBlocking {
        StubServer.start()
        val api = AccountApi("https://accounts.example")
        val challenge = api.challenge()
        api.login(challenge.challengeId, authorizationCode(AuthTask(Activity()).authV2(challenge.authorizationInfo, true)))
    }
}
