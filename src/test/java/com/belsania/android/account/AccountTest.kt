/*
 * Exercises account flows through the UI and directly against the APIs: sign-in and restart,
 * parsing of authorization results, an expired session, sign-out, account closure blocked by a
 * pending order, and an unpaid purchase. Helpers open the account page from the settings tab, read
 * the saved session from AccountSessionStore, and spend one free calculation. Between UI steps,
 * server state is changed with BillingApi, AccountApi and seedProjects. Results are then checked
 * both on screen and through the store or API replies.
 */
package com.belsania.android.account

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belsania.android.StandIn
import com.belsania.android.awaitDescription
import com.belsania.android.awaitText
import com.belsania.android.billing.BillingApi
import com.belsania.android.cloudProjects
import com.belsania.android.data.model.CalculationInput
import com.belsania.android.data.model.Panel
import com.belsania.android.data.model.Project
import com.belsania.android.data.remote.MemberCalculationApi
import com.belsania.android.seedProjects
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AccountTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Clicks the settings tab and then the account row without waiting in between. Callers await
     * whatever the account page must show afterwards.
     */
    private fun ComposeTestRule.openAccount() {
        onNodeWithText("设置").performClick()
        onNodeWithText("个人账号").performClick()
    }

    /**
     * Builds a new store over the application context on each call, so each read sees what the app
     * last saved or cleared.
     */
    private fun store() = AccountSessionStore(ApplicationProvider.getApplicationContext())

    /**
     * Submits one calculation with a 400×600 part on a 1220×2440 sheet, then cancels it with
     * acceptResult = true. The free count goes from 5 to 4, as later assertions expect.
     */
    private fun useAFreeCalculation(session: AccountSession) = runBlocking {
        val input = CalculationInput(listOf(Panel(width = "400", height = "600")), listOf(Panel(width = "1220", height = "2440")))
        MemberCalculationApi(AccountApi("https://api.example"), { session }, {}).run { cancel(submit(input, "device"), acceptResult = true) }
    }

    @Test
    fun signInShowsTheProfileSurvivesARestartAndSigningInAgainKeepsTheAccount() {
        // Starts signed out, so the session comes from the sign-in button rather than from launch.
        StandIn.launch(signedIn = false).first.use {
            rule.openAccount()
            rule.onNodeWithText("支付宝登录").performClick()
            rule.awaitText("用户", substring = true)
        }
        // After the first scenario closes, the store holds the session the UI sign-in saved; `!!`
        // fails the test if there is none.
        val session = store().read()!!
        // The expected display name is the prefix plus the first four characters of userId. For
        // example, a userId starting "a1b2c3" gives the prefix plus "a1b2".
        val name = "用户" + session.userId.take(4)
        seedProjects(session, Project(name = "衣柜"))
        useAFreeCalculation(session)
        StandIn.relaunch().use {
            rule.openAccount()
            rule.awaitText(name)
            rule.onNodeWithText(name).performClick()
            rule.awaitText("账号 ID：${session.userId}")
            rule.awaitDescription("支付宝头像")
            // More than one back node can match here; onLast picks the last one found.
            rule.onAllNodesWithContentDescription("返回设置").onLast().performClick()
            rule.onNodeWithText("退出登录").performClick()
            rule.onNodeWithText("确认退出").performClick()
            rule.awaitText("支付宝登录")
            // Signing in again after sign-out must show the same name. The seeded project and the
            // row showing 4 remaining then confirm the account kept its data.
            rule.onNodeWithText("支付宝登录").performClick()
            rule.awaitText(name)
            rule.onNodeWithContentDescription("返回设置").performClick()
            rule.onNodeWithText("项目").performClick()
            rule.awaitText("衣柜")
            rule.awaitText("剩余 4 次免费计算 · 开通会员")
        }
    }

    @Test
    fun aRefusedAuthorisationSaysSo() {
        // Status 6001 throws IllegalStateException with the cancellation message. Status 9000 with
        // result_code=202 also throws. Status 9000 with success=true and result_code=200 returns
        // the auth_code value c1.
        assertEquals("已取消支付宝授权", assertThrows(IllegalStateException::class.java) { authorizationCode(mapOf("resultStatus" to "6001")) }.message)
        assertThrows(IllegalStateException::class.java) { authorizationCode(mapOf("resultStatus" to "9000", "result" to "result_code=202&auth_code=x")) }
        assertEquals("c1", authorizationCode(mapOf("resultStatus" to "9000", "result" to "success=true&result_code=200&auth_code=c1")))
    }

    @Test
    fun anExpiredSessionIsDroppedAtStart() {
        // The app is closed and the token is logged out on the server. The next start therefore
        // meets a saved session the server no longer accepts.
        val (app, session) = StandIn.launch()
        app.close()
        runBlocking { AccountApi("https://accounts.example").logout(session!!.token) }
        StandIn.relaunch().use {
            rule.openAccount()
            rule.awaitText("登录已过期，请重新登录")
            // Polls, because the store is cleared some time after the message shows.
            rule.waitUntil { store().read() == null }
        }
    }

    @Test
    fun logOutEmptiesTheProjectList() {
        // The project is seeded in prepare, so it exists before the first start and its
        // disappearance after sign-out is visible.
        StandIn.launch { seedProjects(it, Project(name = "衣柜")) }.first.use {
            rule.awaitText("衣柜")
            rule.openAccount()
            rule.awaitText("退出登录")
            rule.onNodeWithText("退出登录").performClick()
            rule.onNodeWithText("确认退出").performClick()
            rule.awaitText("支付宝登录")
            assertNull(store().read())
            rule.onNodeWithContentDescription("返回设置").performClick()
            rule.onNodeWithText("项目").performClick()
            rule.awaitText("还没有项目")
        }
    }

    /**
     * Finds the text field and the toggle with onNode, which requires exactly one match for each.
     * Both must be set before the verify button is pressed.
     */
    private fun ComposeTestRule.closeAccount() {
        onNodeWithText("关闭").performScrollTo().performClick()
        awaitText("注销后无法恢复")
        onNode(hasSetTextAction()).performTextInput("注销")
        onNode(isToggleable()).performClick()
        onNodeWithText("验证支付宝身份并注销").performScrollTo().performClick()
        awaitText("永久注销")
        onNodeWithText("永久注销").performClick()
    }

    @Test
    fun closingIsRefusedWithAPendingOrderThenDone() {
        // The seeded project and the used free calculation let the test check, after closure, that
        // projects were deleted but the used count was kept.
        val (app, session) = StandIn.launch { seedProjects(it, Project(name = "衣柜")); useAFreeCalculation(it) }
        // Creates a monthly order that stays pending, so the first closure attempt is refused.
        val order = runBlocking { BillingApi(AccountApi("https://api.example")).create(session!!.token, UUID.randomUUID().toString(), "monthly") }.order
        app.use {
            rule.openAccount()
            rule.awaitText("退出登录")
            rule.closeAccount()
            rule.awaitText("还有未完成的订单，请先在订单记录中查询或关闭订单。")
            // After the order is closed through the API, the closure is retried from the verify
            // button without calling closeAccount again; the typed text and the toggle are not
            // re-entered.
            runBlocking { BillingApi(AccountApi("https://api.example")).close(session!!.token, order.id) }
            rule.onNodeWithText("验证支付宝身份并注销").performScrollTo().performClick()
            rule.onNodeWithText("永久注销").performClick()
            rule.awaitText("账号已注销，云端项目和资源库已删除")
            assertNull(store().read())
            // The closed account's token no longer works, so reading its projects throws
            // AccountFailure.
            assertThrows(AccountFailure::class.java) { cloudProjects(session!!) }
            // Signing in again gives a new, empty account that keeps the free calculation used.
            val again = StandIn.signIn()
            assertEquals(emptyList<Project>(), cloudProjects(again))
            // The new account starts with no projects but only 4 free calculations, one fewer than
            // a first sign-in's 5.
            assertEquals(4, runBlocking { BillingApi(AccountApi("https://api.example")).membership(again.token) }.freeCalculationsRemaining)
        }
    }

    @Test
    fun buyingStaysUnpaidAndThePendingOrderCanBeClosed() {
        val (app, session) = StandIn.launch()
        app.use {
            rule.awaitText("剩余 5 次免费计算 · 开通会员")
            rule.onNodeWithText("剩余 5 次免费计算 · 开通会员").performClick()
            rule.awaitText("新用户可免费计算5次", substring = true)
            // Retries assertIsEnabled until the annual option is enabled, because plans load
            // asynchronously.
            rule.waitUntil { runCatching { rule.onNodeWithText("年度会员").assertIsEnabled() }.isSuccess }
            rule.onNodeWithText("年度会员").performClick()
            rule.awaitText("开通年度会员")
            rule.onNodeWithText("开通年度会员").performClick()
            rule.onNodeWithText("去支付").performClick()
            rule.awaitText("已取消付款，可继续原订单或关闭订单")
            rule.awaitText("待确认的订单")
            // The cancelled payment leaves exactly one order on the server, still PENDING.
            assertEquals(listOf("PENDING"), runBlocking { BillingApi(AccountApi("https://api.example")).recent(session!!.token) }.map { it.status })
            rule.onNodeWithText("订单记录").performClick()
            rule.awaitText("年度会员 · ¥168")
            rule.awaitText("待支付 / 待确认")
            rule.onAllNodesWithContentDescription("返回设置").onLast().performClick()
            // The first match is scrolled into view and clicked. The second click then targets the
            // last match, which appears after the first click.
            rule.onAllNodesWithText("关闭订单").onFirst().performScrollTo().performClick()
            rule.onAllNodesWithText("关闭订单").onLast().performClick()
            rule.awaitText("订单已关闭")
            // The same single order now reports CLOSED.
            assertEquals(listOf("CLOSED"), runBlocking { BillingApi(AccountApi("https://api.example")).recent(session!!.token) }.map { it.status })
        }
    }
}
