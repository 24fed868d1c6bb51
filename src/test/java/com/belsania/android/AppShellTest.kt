/*
 * Drives MainActivity end to end under Robolectric through StandIn, which starts StubServer, may
 * sign in a new session and relaunches the activity. Screen checks use awaitText or
 * awaitDescription because server replies arrive off the main thread. The tests cover consent
 * across two starts, declining consent, tab switching with the update badge, the free-calculation
 * row, a refused calculation, and a save conflict resolved both ways. Cloud data is seeded and
 * read back through seedProjects and cloudProjects, which act as a second device with its own
 * cache.
 */
package com.belsania.android

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belsania.stubs.StubServer
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextReplacement
import com.belsania.android.account.AccountApi
import com.belsania.android.data.model.CalculationInput
import com.belsania.android.data.model.Panel
import com.belsania.android.data.model.Project
import com.belsania.android.data.remote.MemberCalculationApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppShellTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun consentOnFirstStartOnly() {
        // StubServer.start and relaunch are called directly instead of StandIn.launch, because
        // launch would call PrivacyConsent.accept and the consent would never appear.
        StubServer.start()
        StandIn.relaunch().use {
            rule.awaitText("个人信息保护指引")
            rule.onNodeWithText("同意并继续").performClick()
            rule.awaitText("设置")
        }
        // The second relaunch keeps the app's stored state, so the consent accepted above holds.
        // No consent node may remain once the projects tab text shows.
        StandIn.relaunch().use {
            rule.awaitText("项目")
            assertEquals(0, rule.onAllNodesWithText("个人信息保护指引").fetchSemanticsNodes().size)
        }
    }

    @Test
    fun declineLeaves() {
        StubServer.start()
        val app = StandIn.relaunch()
        // The activity is captured through onActivity before the click, so isFinishing can be read
        // after the decline.
        lateinit var activity: MainActivity
        app.onActivity { activity = it }
        rule.awaitText("不同意")
        rule.onNodeWithText("不同意").performClick()
        // Lets the click's handling run before isFinishing is checked.
        rule.waitForIdle()
        assertTrue(activity.isFinishing)
        app.close()
    }

    @Test
    fun tabsSwitchAndSettingsCarriesTheUpdateBadge() {
        // With signedIn = false, launch skips signIn and prepare and returns a null session, so
        // only the scenario is used.
        StandIn.launch(signedIn = false).first.use {
            rule.onNodeWithText("设置").performClick()
            rule.awaitText("默认项目选项")
            rule.awaitDescription("有新版本")
            rule.onNodeWithText("项目").performClick()
            rule.awaitText("还没有项目")
        }
    }

    @Test
    fun upgradeRowShowsFreeCalculationsAndOpensMembership() {
        StandIn.launch().first.use {
            // A newly signed-in account starts with 5 free calculations, the count this row shows.
            // AccountTest expects 4 after one is used.
            rule.awaitText("剩余 5 次免费计算 · 开通会员")
            rule.onNodeWithText("剩余 5 次免费计算 · 开通会员").performClick()
            rule.awaitText("月度会员")
            assertTrue(rule.onAllNodesWithText("会员").fetchSemanticsNodes().isNotEmpty())
        }
    }

    /**
     * Shared project with one 400×600 part and one 1220×2440 stock sheet, seeded into the cloud by
     * the tests below.
     */
    private val bookcase = Project(name = "书柜", input = CalculationInput(listOf(Panel(width = "400", height = "600")), listOf(Panel(width = "1220", height = "2440"))))

    @Test
    fun aRefusedCalculationOpensTheMembershipPage() {
        // prepare runs after sign-in and before the app starts. It seeds the project and submits
        // five calculations, using up the five free ones, so the calculation started in the app is
        // refused and the membership page shows.
        StandIn.launch {
            seedProjects(it, bookcase)
            val api = MemberCalculationApi(AccountApi("https://api.example"), { it }, {})
            runBlocking { repeat(5) { _ -> api.submit(bookcase.input, "device") } }
        }.first.use {
            rule.openProject("书柜")
            rule.onNodeWithText("计算").performClick()
            rule.awaitText("新用户可免费计算5次", substring = true)
        }
    }

    @Test
    fun aConflictingSaveOffersTheCloudCopyOrAKeptCopy() {
        // launch signs in by default, so session is not null here; the `!!` below only unwraps the
        // nullable Pair type.
        val (app, session) = StandIn.launch { seedProjects(it, bookcase) }
        // Reads the current cloud copy of bookcase, replaces its panels with one 1×1 row carrying
        // label, and saves it from a second device. The cloud revision then moves past the app's
        // copy, so the app's next save conflicts.
        fun editElsewhere(label: String) = seedProjects(session!!, cloudProjects(session).first { it.id == bookcase.id }.let { it.edited(input = it.input.copy(panels = listOf(Panel(width = "1", height = "1", label = label)))) })
        app.use {
            rule.openProject("书柜")
            editElsewhere("平板")
            // The edit is typed after the remote change, so saving it meets the conflict.
            rule.onNodeWithContentDescription("部件 第1行 长").performTextReplacement("700")
            rule.awaitText("BelsaNia 中发现同名工程")
            rule.onNodeWithText("另存副本").performClick()
            // Allows up to 15 s for the kept copy to reach the cloud. Its first panel must have
            // height 700, the value just typed, so the copy carries the local edit.
            rule.waitUntil(15_000) { cloudProjects(session!!).any { it.name == "书柜（冲突副本）" && it.input.panels.first().height == "700" } }
            rule.awaitText("书柜（冲突副本）")
            rule.openProject("书柜")
            editElsewhere("手机")
            rule.onNodeWithContentDescription("部件 第1行 长").performTextReplacement("800")
            rule.awaitText("BelsaNia 中发现同名工程")
            // Second round takes the other choice. Afterwards the cloud project must still hold
            // the single panel labelled by the remote edit, so the remote version won.
            rule.onNodeWithText("以地图覆盖本地").performClick()
            rule.awaitText("已采用云端版本")
            assertEquals("手机", cloudProjects(session!!).first { it.id == bookcase.id }.input.panels.single().label)
        }
    }
}
