package com.belsania.android

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belsania.stubs.StubServer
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
        StubServer.start()
        StandIn.relaunch().use {
            rule.awaitText("个人信息保护指引")
            rule.onNodeWithText("同意并继续").performClick()
            rule.awaitText("设置")
        }
        StandIn.relaunch().use {
            rule.awaitText("项目")
            assertEquals(0, rule.onAllNodesWithText("个人信息保护指引").fetchSemanticsNodes().size)
        }
    }

    @Test
    fun declineLeaves() {
        StubServer.start()
        val app = StandIn.relaunch()
        lateinit var activity: MainActivity
        app.onActivity { activity = it }
        rule.awaitText("不同意")
        rule.onNodeWithText("不同意").performClick()
        rule.waitForIdle()
        assertTrue(activity.isFinishing)
        app.close()
    }

    @Test
    fun tabsSwitchAndSettingsCarriesTheUpdateBadge() {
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
            rule.awaitText("剩余 5 次免费计算 · 开通会员")
            rule.onNodeWithText("剩余 5 次免费计算 · 开通会员").performClick()
            rule.awaitText("月度会员")
            assertTrue(rule.onAllNodesWithText("会员").fetchSemanticsNodes().isNotEmpty())
        }
    }
}
