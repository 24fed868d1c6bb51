package com.belsania.android

import android.app.Activity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.alipay.sdk.app.AuthTask
import com.belsania.android.account.AccountApi
import com.belsania.android.account.AccountSession
import com.belsania.android.account.AccountSessionStore
import com.belsania.android.account.authorizationCode
import com.belsania.android.settings.cloudItems
import com.belsania.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric

/** Test helpers over the stand-in server and the app as MainActivity starts it. */
object StandIn {
    /** The user of this test's device (a new one for each test), signed in as the app does it. */
    fun signIn(): AccountSession = runBlocking {
        StubServer.start()
        val api = AccountApi("https://accounts.example")
        val challenge = api.challenge()
        api.login(challenge.challengeId, authorizationCode(AuthTask(Robolectric.buildActivity(Activity::class.java).get()).authV2(challenge.authorizationInfo, true)))
    }

    /**
     * Starts MainActivity past the consent, signed in as a new user unless [signedIn] is false;
     * [prepare] runs on the stand-in before the start.
     */
    fun launch(signedIn: Boolean = true, prepare: (AccountSession) -> Unit = {}): Pair<ActivityScenario<MainActivity>, AccountSession?> {
        StubServer.start()
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        PrivacyConsent.accept(context)
        val session = if (signedIn) signIn().also { prepare(it); AccountSessionStore(context).save(it) } else null
        return relaunch() to session
    }

    /** Starts MainActivity again, as a restart of the app. */
    fun relaunch(): ActivityScenario<MainActivity> {
        // Lifecycle keeps the first Application it sees in a static factory, but each test has an
        // Application of its own; FileProvider keeps the first test's folders in a static map.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        return ActivityScenario.launch(MainActivity::class.java)
    }
}

/** Waits until a node matching [matcher] shows (network replies arrive off the main thread). */
fun ComposeTestRule.await(matcher: SemanticsMatcher, timeout: Long = 30_000) =
    waitUntil(timeout) { onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) = await(hasText(text, substring = substring))

fun ComposeTestRule.awaitDescription(text: String) = await(hasContentDescription(text))

/** Opens the project named [name] from the list and waits until its tables can be edited. */
fun ComposeTestRule.openProject(name: String) {
    awaitText(name)
    onNode(hasText(name)).performClick()
    await(hasContentDescription("部件 第1行 长") and isEnabled())
}

/** The user's projects on a second device, with a cache of its own. */
private fun secondDevice(session: AccountSession) = com.belsania.android.data.cloud.CloudProjectRepository(
    com.belsania.android.data.cloud.CloudProjectApi(AccountApi("https://api.example")),
    java.nio.file.Files.createTempDirectory("device").toFile(), { session }, {},
)

/** The user's projects as the stand-in holds them, read by a second device. */
fun cloudProjects(session: AccountSession): List<com.belsania.android.data.model.Project> = runBlocking {
    val repository = secondDevice(session)
    repository.refresh()
    repository.observeProjects().value
}

/** Saves [projects] from a second device. */
fun seedProjects(session: AccountSession, vararg projects: com.belsania.android.data.model.Project) = runBlocking {
    val repository = secondDevice(session)
    projects.forEach { repository.save(it) }
}

/** Saves the default project options from a second device. */
fun seedDefaults(session: AccountSession, defaults: com.belsania.android.settings.ProjectDefaults) =
    seedLibrary(session, com.belsania.android.settings.PROJECT_DEFAULTS_KIND, defaults.cloudItems())

/** Saves a library of [kind] from a second device. */
fun seedLibrary(session: AccountSession, kind: String, items: kotlinx.serialization.json.JsonArray) = runBlocking {
    val repository = com.belsania.android.data.cloud.CloudLibraryRepository(
        com.belsania.android.data.cloud.CloudLibrariesApi(AccountApi("https://api.cloud-library.example")),
        java.nio.file.Files.createTempDirectory("device").toFile(), { session }, {},
    )
    repository.refresh(kind)
    repository.save(kind, repository.cached().getValue(kind).revision, items)
}
