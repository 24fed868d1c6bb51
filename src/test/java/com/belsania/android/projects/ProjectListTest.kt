/*
 * Tests the project list: creating, renaming, duplicating and deleting, selecting several projects
 * while one with a running task stays protected, search that ignores case, sort order and subtitle
 * kept across restarts, and pull-to-refresh. Projects are seeded or created in the UI, and the
 * cloud copy is polled through cloudProjects. Every row and the top bar have an overflow button
 * with the same description 更多, so rowMenu and sortBy pick one by where it sits on screen. The
 * sort test relaunches the app twice with StandIn.relaunch and checks that each choice survives.
 */
package com.belsania.android.projects

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belsania.android.StandIn
import com.belsania.android.awaitText
import com.belsania.android.cloudProjects
import com.belsania.android.data.model.ActiveTask
import com.belsania.android.data.model.CalculationInput
import com.belsania.android.data.model.Options
import com.belsania.android.data.model.Panel
import com.belsania.android.data.remote.MemberCalculationApi
import com.belsania.android.account.AccountApi
import kotlinx.coroutines.runBlocking
import com.belsania.android.data.model.Project
import com.belsania.android.seedDefaults
import com.belsania.android.seedProjects
import com.belsania.android.settings.ProjectDefaults
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ProjectListTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Opens the new-project dialog, types the name and creates it. It then waits for the name to
     * appear in the list.
     */
    private fun ComposeTestRule.create(name: String) {
        onNodeWithContentDescription("新建").performClick()
        onNode(hasSetTextAction()).performTextInput(name)
        onNodeWithText("创建").performClick()
        awaitText(name)
    }

    /** The overflow button on the row of the project named [name]. */
    private fun ComposeTestRule.rowMenu(name: String): SemanticsNodeInteraction {
        // The vertical center of the text node that shows the project's name.
        val row = onNodeWithText(name).fetchSemanticsNode().boundsInRoot.center.y
        val menus = onAllNodesWithContentDescription("更多")
        // Picks the 更多 button whose center is closest to that row vertically. For example, with
        // the name at y=300 and buttons at 100, 310 and 500, the button at 310 is chosen.
        val index = menus.fetchSemanticsNodes().withIndex().minBy { kotlin.math.abs(it.value.boundsInRoot.center.y - row) }.index
        return menus[index]
    }

    @Test
    fun createRenameDuplicateAndDelete() {
        // Seeds default options with a cut thickness of 3.2, which a newly created project should
        // take on.
        val (app, session) = StandIn.launch { seedDefaults(it, ProjectDefaults(options = Options(cutThickness = "3.2"))) }
        app.use {
            rule.awaitText("还没有项目")
            rule.onNodeWithContentDescription("新建").performClick()
            // With an empty name, 创建 stays disabled.
            rule.onNodeWithText("创建").assertIsNotEnabled()
            rule.onNodeWithText("取消").performClick()
            rule.create("衣柜")
            // singleOrNull gives null until exactly one project exists. The project must then
            // carry the seeded 3.2.
            rule.waitUntil(15_000) { cloudProjects(session!!).singleOrNull()?.input?.options?.cutThickness == "3.2" }
            rule.rowMenu("衣柜").performClick()
            rule.onNodeWithText("重命名").performClick()
            rule.onNode(hasSetTextAction()).performTextReplacement("书柜")
            rule.onNodeWithText("保存").performClick()
            rule.awaitText("书柜")
            rule.rowMenu("书柜").performClick()
            rule.onNodeWithText("复制").performClick()
            // The copy dialog suggests 书柜(1), and the second 复制 click confirms it.
            rule.awaitText("书柜(1)")
            rule.onNodeWithText("复制").performClick()
            rule.waitUntil(15_000) { cloudProjects(session!!).map { it.name }.sorted() == listOf("书柜", "书柜(1)") }
            rule.rowMenu("书柜").performClick()
            rule.onNodeWithText("删除").performClick()
            // The first click picks the menu item and the second confirms the deletion.
            rule.onNodeWithText("删除").performClick()
            // Deleting 书柜 leaves only 书柜(1).
            rule.waitUntil(15_000) { cloudProjects(session!!).size == 1 }
        }
    }

    @Test
    fun selectSeveralAndDeleteButNotARunningOne() {
        val (app, session) = StandIn.launch {
            // The thorough level waits for the whole run, so the task stays running for a while.
            val input = CalculationInput(listOf(Panel(width = "500", height = "400")), listOf(Panel(width = "2440", height = "1220")), Options(optimizationLevel = 100))
            // The submitted task's id becomes 丙's active task, so the list treats 丙 as running.
            val task = runBlocking { MemberCalculationApi(AccountApi("https://api.example"), { it }, {}).submit(input, "device") }
            seedProjects(it, Project(name = "甲"), Project(name = "乙"), Project(name = "丙", input = input, activeTask = ActiveTask(task, 0, input)))
        }
        app.use {
            rule.awaitText("丙")
            rule.rowMenu("丙").performClick()
            rule.onNodeWithText("删除").performClick()
            rule.onNodeWithText("删除").performClick()
            // Deleting the running project is refused with this message.
            rule.awaitText("请等待提交完成或取消运行任务，再删除项目")
            // A long press starts selection with 甲.
            rule.onNodeWithText("甲").performTouchInput { longClick() }
            rule.awaitText("已选 1 项")
            rule.onNodeWithContentDescription("全选").performClick()
            // Select-all gives 2 of the 3 projects, leaving out the running 丙.
            rule.awaitText("已选 2 项")
            rule.onNodeWithContentDescription("删除").performClick()
            rule.onNodeWithText("删除").performClick()
            // Only 丙 survives the batch delete.
            rule.waitUntil(15_000) { cloudProjects(session!!).map { it.name } == listOf("丙") }
        }
    }

    @Test
    fun searchIgnoresCase() {
        val (app, _) = StandIn.launch { seedProjects(it, Project(name = "Alpha"), Project(name = "beta")) }
        app.use {
            rule.awaitText("beta")
            rule.onNodeWithContentDescription("搜索").performClick()
            // The uppercase query still matches Alpha, and beta must be filtered out.
            rule.onNode(hasSetTextAction()).performTextInput("ALP")
            rule.awaitText("Alpha")
            rule.onNodeWithText("beta").assertDoesNotExist()
            rule.onNode(hasSetTextAction()).performTextReplacement("zzz")
            rule.awaitText("未找到匹配项目")
        }
    }

    private fun ComposeTestRule.sortBy(vararg items: String) = items.forEach {
        // The top bar's overflow button, above every row's.
        val menus = onAllNodesWithContentDescription("更多")
        // The button with the smallest top edge is the top bar's, since it sits above every row.
        menus[menus.fetchSemanticsNodes().withIndex().minBy { it.value.boundsInRoot.top }.index].performClick()
        awaitText(it)
        onNodeWithText(it).performClick()
    }

    /**
     * Orders the names by each node's top edge on screen, giving the list's order from top to
     * bottom.
     */
    private fun order(vararg names: String) = names.sortedBy { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }

    @Test
    fun sortBothWaysAndSubtitleKeptAcrossRestarts() {
        val now = System.currentTimeMillis()
        val (app, _) = StandIn.launch {
            // updatedAt puts banana newest, then apple, then cherry. createdAt gives another
            // order, which the subtitle shows.
            seedProjects(it, Project(name = "banana", createdAt = 1_600_000_000_000, updatedAt = now),
                Project(name = "apple", createdAt = 1_700_000_000_000, updatedAt = now - 1000),
                Project(name = "cherry", createdAt = 1_650_000_000_000, updatedAt = now - 2000))
        }
        // Each start opens the menu once: the order and the subtitle chosen are kept across restarts.
        app.use {
            rule.awaitText("cherry")
            // The default order follows updatedAt, newest first.
            assertEquals(listOf("banana", "apple", "cherry"), order("apple", "banana", "cherry"))
            rule.sortBy("按名称")
            rule.waitUntil { order("apple", "banana", "cherry") == listOf("apple", "banana", "cherry") }
        }
        StandIn.relaunch().use {
            rule.awaitText("cherry")
            // After the restart the name order is still applied without any new choice.
            assertEquals(listOf("apple", "banana", "cherry"), order("apple", "banana", "cherry"))
            rule.sortBy("降序")
            rule.waitUntil { order("apple", "banana", "cherry") == listOf("cherry", "banana", "apple") }
        }
        StandIn.relaunch().use {
            rule.awaitText("cherry")
            // The descending choice also survives a restart.
            assertEquals(listOf("cherry", "banana", "apple"), order("apple", "banana", "cherry"))
            rule.sortBy("显示创建时间")
            // With the creation-time subtitle chosen, a row shows a short date formed from its
            // createdAt.
            rule.awaitText("9/13/20", substring = true)
        }
    }

    @Test
    fun pullToRefreshShowsAnotherDevicesProject() {
        val (app, session) = StandIn.launch()
        app.use {
            rule.awaitText("还没有项目")
            // Seeds straight into the cloud while the app runs, so the list only shows the project
            // after a refresh.
            seedProjects(session!!, Project(name = "平板上的项目"))
            // Swiping down on the empty state starts the refresh.
            rule.onNodeWithText("还没有项目").performTouchInput { swipeDown() }
            rule.awaitText("平板上的项目")
        }
    }
}

