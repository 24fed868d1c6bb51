/*
 * Tests batch selection on the editor's parts and stock tables. Each test seeds a project with two
 * parts and one stock panel. It selects every row with a table's batch-edit button, runs actions
 * from the toolbar or the 更多 menu, and after each action waits until the cloud copy of the project
 * shows the change. The first 批量编辑 node belongs to the parts table and the second to the stock
 * table, which is how each test picks its table.
 */
package com.belsania.android.projects

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belsania.android.StandIn
import com.belsania.android.account.AccountSession
import com.belsania.android.awaitDescription
import com.belsania.android.awaitText
import com.belsania.android.cloudProjects
import com.belsania.android.openProject
import com.belsania.android.data.model.CalculationInput
import com.belsania.android.data.model.Panel
import com.belsania.android.data.model.Project
import com.belsania.android.seedLibrary
import com.belsania.android.seedProjects
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BatchEditTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val project = Project(
        name = "书柜",
        input = CalculationInput(
            listOf(Panel(width = "400", height = "600", label = "侧板"), Panel(width = "300", height = "500", label = "层板")),
            listOf(Panel(width = "1220", height = "2440", count = "5")),
        ),
    )

    /**
     * Opens the overflow menu and clicks the action with the given text. The menu must be closed
     * before this is called.
     */
    private fun ComposeTestRule.more(action: String) {
        onNodeWithText("更多").performClick()
        onNodeWithText(action).performClick()
    }

    /**
     * Polls for up to 15 seconds until check holds on the only cloud project's input. single
     * throws if the cloud does not hold exactly one project.
     */
    private fun ComposeTestRule.cloud(session: AccountSession, check: (CalculationInput) -> Boolean) =
        waitUntil(15_000) { check(cloudProjects(session).single().input) }

    @Test
    fun batchActionsOnThePartsTable() {
        val (app, s) = StandIn.launch {
            seedProjects(it, project)
            seedLibrary(it, "materials", JsonArray(listOf(JsonPrimitive("橡木"))))
        }
        val session = s!!
        app.use {
            rule.openProject("书柜")
            // Index 0 is the parts table's button. The stock test uses index 1.
            rule.onAllNodesWithContentDescription("批量编辑")[0].performClick()
            rule.onNodeWithText("全选").performClick()
            rule.awaitText("部件 · 已选 2 项")
            rule.onNodeWithText("材料").performClick()
            rule.awaitText("橡木")
            rule.onNodeWithText("橡木").performClick()
            // Confirms that the material went to both selected rows before the cloud is checked.
            rule.awaitText("已设置 2 行部件 的材料")
            rule.cloud(session) { input -> input.panels.all { it.material == "橡木" } }
            rule.more("排除计算")
            rule.cloud(session) { input -> input.panels.none { it.enabled } }
            rule.more("参与计算")
            rule.cloud(session) { input -> input.panels.all { it.enabled } }
            rule.more("长宽互换")
            // After the swap, the first part's height is its former width, 400.
            rule.cloud(session) { input -> input.panels.first().height == "400" }
            rule.more("复制")
            // Copying both selected rows takes the table from 2 to 4 rows.
            rule.cloud(session) { input -> input.panels.size == 4 }
            rule.onNodeWithText("删除").performClick()
            // After the first click two nodes carry the text, and the last of them is clicked to
            // confirm.
            rule.onAllNodesWithText("删除").onLast().performClick()
            // The delete brings the table back to two rows.
            rule.cloud(session) { input -> input.panels.size == 2 }
            rule.onNodeWithText("完成").performClick()
            // Selection mode has ended once no text containing 已选 is left on screen.
            rule.waitUntil { rule.onAllNodesWithText("已选", substring = true).fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun batchActionsOnTheStockTable() {
        val (app, s) = StandIn.launch { seedProjects(it, project) }
        app.use {
            rule.openProject("书柜")
            rule.onAllNodesWithContentDescription("批量编辑")[1].performClick()
            rule.onNodeWithText("全选").performClick()
            rule.awaitText("板材 · 已选 1 项")
            rule.more("排除计算")
            // Also requires the parts to stay enabled, so the action must affect only the stock
            // table.
            rule.cloud(s!!) { input -> input.stockPanels.none { it.enabled } && input.panels.all { it.enabled } }
            rule.onNodeWithContentDescription("关闭选择").performClick()
            rule.waitUntil { rule.onAllNodesWithText("已选", substring = true).fetchSemanticsNodes().isEmpty() }
        }
    }
}
