/*
 * Tests the project editor: editing with undo and redo, read-only mode while offline, calculating
 * and the free-calculation count, cancelling, checks on the input, the options page and the row
 * dialog. Each test seeds one project named 书柜 built by project(), opens it, and checks the result
 * on screen and in the cloud copy from cloudProjects or the count from free. The assertions show
 * five free calculations at the start. A refused or cancelled run leaves 5, and each new
 * calculation spends one. Tests that need a different input copy the seeded project and change it.
 */
package com.belsania.android.projects

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belsania.android.StandIn
import com.belsania.android.account.AccountApi
import com.belsania.android.account.AccountSession
import com.belsania.android.awaitDescription
import com.belsania.android.awaitText
import com.belsania.android.billing.BillingApi
import com.belsania.android.cloudProjects
import com.belsania.android.openProject
import com.belsania.android.data.model.CalculationInput
import com.belsania.android.data.model.Options
import com.belsania.android.data.model.Panel
import com.belsania.android.data.model.Project
import com.belsania.android.seedProjects
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class EditorTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Builds one part (width 400, height 600, count 2, label 侧板) and one stock panel of 1220×2440
     * with count 5. The options default to Options().
     */
    private fun project(options: Options = Options()) = Project(
        name = "书柜",
        input = CalculationInput(
            listOf(Panel(width = "400", height = "600", count = "2", label = "侧板")),
            listOf(Panel(width = "1220", height = "2440", count = "5")),
            options,
        ),
    )

    private fun ComposeTestRule.open() = openProject("书柜")

    /**
     * Blocks on the billing API and returns how many free calculations the session has left.
     */
    private fun free(session: AccountSession) =
        runBlocking { BillingApi(AccountApi("https://api.example")).membership(session.token) }.freeCalculationsRemaining

    @Test
    fun editsAreKeptSavedAndUndone() {
        val (app, session) = StandIn.launch { seedProjects(it, project()) }
        app.use {
            rule.open()
            // Changes the first part's height from 600 to 700.
            rule.onNodeWithContentDescription("部件 第1行 长").performTextReplacement("700")
            // The edit makes a second part row appear. The test waits for it before polling the
            // cloud.
            rule.awaitDescription("部件 第2行 长")
            rule.waitUntil(15_000) { cloudProjects(session!!).single().input.panels.first().height == "700" }
            rule.onNodeWithText("撤销").performClick()
            // Undo brings back 600 and redo brings back 700, both checked in the table cell.
            rule.onNodeWithContentDescription("部件 第1行 长").assertTextEquals("600")
            rule.onNodeWithText("重做").performClick()
            rule.onNodeWithContentDescription("部件 第1行 长").assertTextEquals("700")
        }
    }

    @Test
    fun offlineTheEditorIsReadOnlyAndTheNetworkBringsItBack() {
        val (app, _) = StandIn.launch { seedProjects(it, project()) }
        app.use {
            rule.open()
            // The shadow of the connectivity manager exposes the network callbacks the app
            // registered, so the test can report loss and return of the network.
            val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
            val connectivity = shadowOf(manager)
            val network = manager.activeNetwork!!
            // A periodic sync already under way may finish after the loss and put the editor back
            // online, so the loss is reported until the editor shows it.
            rule.waitUntil(30_000) {
                // Runs again on every poll, so a loss that a late sync overrode is reported once
                // more.
                connectivity.networkCallbacks.forEach { it.onLost(network) }
                rule.onAllNodesWithText("离线：只能查看，联网后可编辑").fetchSemanticsNodes().isNotEmpty()
            }
            rule.onNodeWithContentDescription("部件 第1行 长").assertIsNotEnabled()
            // Restoring the network must remove the offline banner within 15 seconds.
            connectivity.networkCallbacks.forEach { it.onAvailable(network) }
            rule.waitUntil(15_000) { rule.onAllNodesWithText("离线：只能查看，联网后可编辑").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun calculateOpensTheResultAndUsesAFreeCalculation() {
        val (app, session) = StandIn.launch { seedProjects(it, project()) }
        app.use {
            rule.open()
            rule.onNodeWithText("计算").performClick()
            rule.awaitText("总体统计")
            rule.awaitText("排样方案 1")
            // The first calculation spends one of the five free calculations.
            assertEquals(4, free(session!!))
            // The same input opens the result again without a new calculation.
            rule.onNodeWithContentDescription("Back").performClick()
            rule.onNodeWithText("计算").performClick()
            rule.awaitText("总体统计")
            // Opening the result again for the same input keeps the count at 4.
            assertEquals(4, free(session))
            rule.onNodeWithContentDescription("Back").performClick()
            // Changing the width from 400 to 450 makes the stored result outdated, and the history
            // view then says so.
            rule.onNodeWithContentDescription("部件 第1行 宽").performTextReplacement("450")
            rule.awaitText("查看历史结果")
            rule.onNodeWithText("查看历史结果").performScrollTo().performClick()
            rule.awaitText("历史结果：输入已修改，请重新计算。")
            // The changed input is calculated anew; its task never shows the previous one's 100%.
            val shown = mutableListOf<Int?>()
            app.onActivity { activity ->
                val vm = ViewModelProvider(activity)[ProjectViewModel::class.java]
                // Records the progress entry for the only project each time state has an active
                // task. The first entry shows what the new task displayed first.
                vm.viewModelScope.launch { vm.state.collect { s -> s.projects.single().takeIf { it.activeTask != null }?.let { shown += s.progress[it.id] } } }
            }
            rule.onNodeWithContentDescription("Back").performClick()
            rule.onNodeWithText("计算").performClick()
            rule.awaitText("排样方案 1")
            // The new task's first recorded progress must be null, not the previous run's value.
            assertEquals(null, shown.first())
            // The second calculation on new input takes the count from 4 to 3.
            assertEquals(3, free(session))
        }
    }

    @Test
    fun aRunningCalculationShowsProgressAndCanBeCancelled() {
        // Optimization level 100 keeps the task running long enough to show progress and to be
        // cancelled.
        val (app, session) = StandIn.launch { seedProjects(it, project(Options(optimizationLevel = 100))) }
        app.use {
            rule.open()
            rule.onNodeWithText("计算").performClick()
            rule.awaitText("正在计算")
            rule.awaitText("请稍等…", substring = true)
            rule.onNodeWithText("取消").performClick()
            rule.awaitText("任务结束：STOPPED，没有新的有效结果")
            // A cancelled run costs no free calculation.
            assertEquals(5, free(session!!))
        }
    }

    @Test
    fun blankOrExcludedRowsAreRefusedBeforeSending() {
        // One row is excluded and the other is an empty Panel(), so no usable part is left.
        val blank = project().let { it.copy(input = it.input.copy(panels = listOf(Panel(width = "400", height = "600", enabled = false), Panel()))) }
        val (app, session) = StandIn.launch { seedProjects(it, blank) }
        app.use {
            rule.open()
            rule.onNodeWithText("计算").performClick()
            rule.awaitText("请添加至少一个有效板件")
            // The input is refused before it is sent, so the count does not change.
            assertEquals(5, free(session!!))
        }
    }

    @Test
    fun optionsPageEditsTheCalculationOptions() {
        val (app, session) = StandIn.launch { seedProjects(it, project()) }
        app.use {
            rule.open()
            rule.onNodeWithContentDescription("选项").performClick()
            rule.awaitText("锯缝厚度")
            rule.onNodeWithText("锯缝厚度").performScrollTo().performClick()
            rule.onNode(hasSetTextAction()).performTextReplacement("-1")
            // After -1 is entered, the field's texts are 内容 and 4, so the negative value does not
            // stay.
            rule.onNode(hasSetTextAction()).assertTextEquals("内容", "4")
            rule.onNode(hasSetTextAction()).performTextReplacement("3.5")
            rule.onNodeWithText("保存").performClick()
            rule.onNodeWithText("合并相同排样方案").performScrollTo()
            rule.waitUntil(15_000) { cloudProjects(session!!).single().input.options.cutThickness == "3.5" }
            rule.onNodeWithText("重置优化设置").performScrollTo().performClick()
            rule.onNodeWithText("重置").performClick()
            // Resetting must bring every option back to the defaults of Options().
            rule.waitUntil(15_000) { cloudProjects(session!!).single().input.options == Options() }
            // The level's dialog opens while the count's save runs; the pick, made once that save
            // has landed, builds on the saved revision, so the calculation starts.
            rule.onNodeWithContentDescription("选项").performClick()
            rule.onNodeWithContentDescription("部件 第1行 数量").performTextReplacement("3")
            rule.onNodeWithContentDescription("选项").performClick()
            rule.onNodeWithText("优化级别").performClick()
            rule.waitUntil(15_000) { cloudProjects(session!!).single().input.panels.first().count == "3" }
            rule.onNodeWithText("充分").performClick()
            rule.onNodeWithContentDescription("选项").performClick()
            rule.onNodeWithText("计算").performClick()
            rule.awaitText("请稍等…", substring = true)
            // Picking 充分 must have saved level 100 before the calculation started.
            assertEquals(100, cloudProjects(session!!).single().input.options.optimizationLevel)
        }
    }

    @Test
    fun theRowDialogExcludesAndDeletesAndBackSavesFirst() {
        val two = project().let { it.copy(input = it.input.copy(panels = it.input.panels + Panel(width = "300", height = "500", label = "层板"))) }
        val (app, session) = StandIn.launch { seedProjects(it, two) }
        app.use {
            rule.open()
            rule.onAllNodesWithContentDescription("行操作")[0].performClick()
            rule.awaitText("部件 行操作")
            rule.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
            // Waits until the cloud copy holds a disabled last row.
            rule.waitUntil(15_000) { !cloudProjects(session!!).single().input.panels.last().enabled }
            rule.onNodeWithText("删除此行").performScrollTo().performClick()
            rule.waitUntil(15_000) { cloudProjects(session!!).single().input.panels.size == 1 }
            rule.onNodeWithContentDescription("部件 第1行 标签").performTextReplacement("侧板A")
            // Back is pressed right after the label edit. The assertion below requires that the
            // label was saved anyway.
            rule.onNodeWithContentDescription("返回").performClick()
            // The editor's bar shows the name too: the list is back once the table is gone.
            rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("部件 第1行 标签").fetchSemanticsNodes().isEmpty() }
            assertEquals("侧板A", cloudProjects(session!!).single().input.panels.first().label)
        }
    }
}
