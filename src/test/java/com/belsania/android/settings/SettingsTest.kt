/*
 * Tests the settings pages under Robolectric: default project options, help and feedback, the
 * about page, and the update checker itself. The UI tests open a page from the settings entry and
 * act on it. They then check effects outside the UI: the defaults read back through
 * CloudLibrariesApi with the session's token, the clipboard, or intents recorded by the shadow
 * application. The last test drives UpdateChecker directly against StubServer, passing chosen
 * clock values and a temporary cache file.
 */
package com.belsania.android.settings

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belsania.android.StandIn
import com.belsania.android.account.AccountApi
import com.belsania.android.account.AccountSession
import com.belsania.android.awaitText
import com.belsania.android.data.cloud.CloudLibrariesApi
import com.belsania.android.data.model.Options
import com.belsania.android.seedDefaults
import com.belsania.android.updates.UpdateChecker
import com.belsania.android.updates.UpdateNotice
import com.belsania.stubs.StubServer
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * A getter, so every use fetches the application context anew.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Assumes the settings entry is on screen, and scrolls the list before clicking the page row.
     */
    private fun ComposeTestRule.settings(page: String) {
        onNodeWithText("设置").performClick()
        onNodeWithText(page).performScrollTo().performClick()
    }

    /**
     * Blocks the caller and fetches the stored defaults again on every call. The waits below poll
     * it so they pass only once a change has been saved.
     */
    private fun defaults(session: AccountSession) = projectDefaults(
        runBlocking { CloudLibrariesApi(AccountApi("https://api.cloud-library.example")).get(session.token, PROJECT_DEFAULTS_KIND) },
    )

    /**
     * Text of the first item of the primary clip; the !! make the test throw when no clip is set.
     */
    private fun clipboard() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    private fun started(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun defaultProjectOptionsLoadEditSaveAndReset() {
        // session is used with !! below, so this signed-in launch is expected to give one.
        val (activity, session) = StandIn.launch { seedDefaults(it, ProjectDefaults(options = Options(cutThickness = "3.2", considerMaterial = true), material = "MDF")) }
        activity.use {
            rule.settings("默认项目选项")
            // The cached value shows while the refresh runs, with the rows disabled until it ends.
            rule.waitUntil(15_000) { rule.waitForIdle(); rule.onAllNodes(hasText("3.2") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("锯缝厚度").performClick()
            // A negative cut thickness is not taken: after replacing the text with -1, the field
            // must still hold 3.2.
            rule.onNode(hasSetTextAction()).performTextReplacement("-1")
            rule.onNode(hasSetTextAction()).assertTextContains("3.2")
            rule.onNode(hasSetTextAction()).performTextReplacement("2.5")
            rule.onNodeWithText("更新").performClick()
            // Polls the stored options, not the screen, so the wait ends only when 2.5 has been
            // saved.
            rule.waitUntil(15_000) { defaults(session!!).options.cutThickness == "2.5" }
            // Controls are disabled while a save runs, so each waits for the last to finish.
            val stacking = isToggleable() and isEnabled() and hasAnyAncestor(hasTestTag("default-stacking"))
            rule.waitUntil(15_000) { rule.onAllNodes(stacking).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(stacking).performScrollTo().performClick()
            // The wait ends when the stored options report stacking off.
            rule.waitUntil(15_000) { !defaults(session!!).options.stackLayouts }
            // The picker's first row sets the material back to the default one.
            rule.waitUntil(15_000) { rule.onAllNodes(hasText("MDF") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("MDF").performScrollTo().performClick()
            rule.awaitText("还没有材料")
            // More than one node carries this text; the last one is clicked as the picker's row.
            rule.onAllNodesWithText("默认材料").onLast().performClick()
            // The pick is handled in the picker's window: the wait lets the main clock run.
            rule.waitUntil(15_000) { rule.waitForIdle(); defaults(session!!).material == "DEFAULT_MATERIAL" }
            rule.waitUntil(15_000) { rule.onAllNodes(hasText("恢复默认") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            // The reset asks for confirmation in a second step. Afterwards the stored defaults
            // must compare equal with a fresh ProjectDefaults().
            rule.onNodeWithText("恢复默认").performScrollTo().performClick()
            rule.onNodeWithText("恢复官方默认").performClick()
            rule.waitUntil(15_000) { defaults(session!!) == ProjectDefaults() }
        }
    }

    @Test
    fun helpOpensTheGuideCopiesTheAddressAndSendsFeedback() {
        StandIn.launch(signedIn = false).first.use {
            rule.settings("帮助与支持")
            rule.awaitText("在线帮助")
            rule.onNodeWithText("在线帮助").performClick()
            assertEquals("https://www.cutter-guide.example/app/", started().data.toString())
            rule.onNodeWithText("复制联系邮箱").performScrollTo().performClick()
            assertEquals("support@cutter-mail.example", clipboard())
            rule.onNodeWithText("打开反馈表单").performScrollTo().performClick()
            rule.onNode(hasSetTextAction()).performTextInput("导出的 PDF 打不开")
            // The row's label must change from 已包含 to 未包含.
            rule.onNodeWithText("已包含").performScrollTo().performClick()
            rule.onNodeWithText("未包含").assertExists()
            rule.onNodeWithText("预览").performScrollTo().performClick()
            rule.awaitText("收件人：support@feedback.example")
            rule.onNodeWithText("发送邮件").performScrollTo().performClick()
            val mail = started()
            // The mail may be started directly or wrapped in a chooser. EXTRA_INTENT unwraps the
            // chooser case; otherwise the intent itself is checked.
            assertTrue(mail.action == Intent.ACTION_SENDTO || mail.action == Intent.ACTION_CHOOSER)
            val sent = mail.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: mail
            assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("导出的 PDF 打不开"))
            // Only the part before '?' is compared, so query parameters may follow the address.
            assertEquals("mailto:$SUPPORT_EMAIL", sent.data.toString().substringBefore('?'))
            rule.onNodeWithText("复制反馈").performScrollTo().performClick()
            assertTrue(clipboard().contains("导出的 PDF 打不开"))
        }
    }

    @Test
    fun aboutShowsTheVersionAndAManualCheckOffersTheNewRelease() {
        StandIn.launch(signedIn = false).first.use {
            rule.settings("关于")
            rule.awaitText("1.0.0")
            rule.onNodeWithText("隐私协议").performClick()
            assertEquals(PRIVACY_URL, started().data.toString())
            rule.onNodeWithText("检查更新").performClick()
            rule.awaitText("发现新版本")
            rule.onNodeWithText("前往更新").performClick()
            assertEquals("https://www.app.example/downloads/app-1.1.0.apk?build=15", started().data.toString())
        }
    }

    @Test
    fun updateChecksRunAtMostDailyAndReportLatestOrFailure() = runBlocking {
        StubServer.start()
        // The temp file is created only to get a unique path and is deleted at once, so the first
        // check starts with no cache.
        val cache = Files.createTempFile("update", ".json").toFile().apply { delete() }
        // One day in milliseconds; the clock values below are multiples of it.
        val day = 86_400_000L
        // With version 14 installed and versionCode 15 offered, an automatic check reports the
        // release as available and sets no notice.
        UpdateChecker(cache, 14).apply { check(now = day) }.state.value.let { assertEquals(15, it.available?.versionCode); assertNull(it.notice) }
        val stamped = cache.readText()
        // At day + day/2, only half a day after the first check, the cache must stay exactly as
        // written.
        UpdateChecker(cache, 14).check(now = day + day / 2)
        assertEquals(stamped, cache.readText())
        // At 2·day + 1, just over a day after the check at day, the cache is rewritten.
        UpdateChecker(cache, 14).check(now = 2 * day + 1)
        assertTrue(cache.readText() != stamped)
        // With version 15 installed, the offered release is not newer, so a manual check gives
        // LATEST.
        assertEquals(UpdateNotice.LATEST, UpdateChecker(cache, 15).apply { check(manual = true) }.state.value.notice)
        // A separate cache file keeps this checker from seeing the stamp above. Its endpoint names
        // a release file that the test expects to fail, so the manual check gives FAILED.
        val failing = UpdateChecker(File(cache.parentFile, "other.json"), 14, endpoint = "https://releases.example/missing.json")
        assertEquals(UpdateNotice.FAILED, failing.apply { check(manual = true) }.state.value.notice)
    }
}
