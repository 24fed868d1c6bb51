package com.belsania.android

import android.app.Activity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.alipay.sdk.app.AuthTask
import com.belsania.android.account.AccountApi
import com.belsania.android.account.AccountSession
import com.belsania.android.account.AccountSessionStore
import com.belsania.android.account.authorizationCode
import com.belsania.stubs.StubServer
import kotlinx.coroutines.runBlocking

/** Test helpers over the stand-in server and the app as MainActivity starts it. */
object StandIn {
    /** A new user, signed in as the app does it. */
    fun signIn(): AccountSession = runBlocking {
        StubServer.start()
        val api = AccountApi("https://accounts.example")
        val challenge = api.challenge()
        api.login(challenge.challengeId, authorizationCode(AuthTask(Activity()).authV2(challenge.authorizationInfo, true)))
    }

    /** Starts MainActivity past the consent, signed in as a new user unless [signedIn] is false. */
    fun launch(signedIn: Boolean = true): Pair<ActivityScenario<MainActivity>, AccountSession?> {
        StubServer.start()
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        PrivacyConsent.accept(context)
        val session = if (signedIn) signIn().also { AccountSessionStore(context).save(it) } else null
        return ActivityScenario.launch(MainActivity::class.java) to session
    }
}

/** Waits until a node matching [matcher] shows (network replies arrive off the main thread). */
fun ComposeTestRule.await(matcher: SemanticsMatcher, timeout: Long = 15_000) =
    waitUntil(timeout) { onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) = await(hasText(text, substring = substring))

fun ComposeTestRule.awaitDescription(text: String) = await(hasContentDescription(text))
