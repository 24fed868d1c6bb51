/*
 * Compose UI tests for the stock, material and edge libraries in settings, and for using them in
 * the project editor. Each test gets an app and a session from StandIn.launch, sometimes seeding
 * libraries and projects first. It then clicks through the screens and waits until the cloud copy,
 * read back through CloudLibrariesApi or cloudProjects, shows the change. The waits allow 15
 * seconds because saves reach the cloud asynchronously. The helpers library, settings and field
 * keep each test down to its steps. On screen 长 maps to a panel's height and 宽 to its width, which
 * the expected row texts rely on.
 */
package com.belsania.android.library

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belsania.android.StandIn
import com.belsania.android.account.AccountApi
import com.belsania.android.account.AccountSession
import com.belsania.android.await
import com.belsania.android.awaitDescription
import com.belsania.android.awaitText
import com.belsania.android.cloudProjects
import com.belsania.android.openProject
import com.belsania.android.data.cloud.CloudLibrariesApi
import com.belsania.android.data.model.CalculationInput
import com.belsania.android.data.model.Options
import com.belsania.android.data.model.Panel
import com.belsania.android.data.model.Project
import com.belsania.android.seedLibrary
import com.belsania.android.seedProjects
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LibraryTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Blocks on a direct read of one library kind with the session's token and returns its items.
     * It runs inside waitUntil, so it is called again on every poll until the condition holds.
     */
    private fun library(session: AccountSession, kind: String) =
        runBlocking { CloudLibrariesApi(AccountApi("https://api.cloud-library.example")).get(session.token, kind) }.items

    /**
     * Opens the settings entry and then the named page. Each onNodeWithText call needs exactly one
     * matching node on screen.
     */
    private fun ComposeTestRule.settings(page: String) {
        onNodeWithText("设置").performClick()
        onNodeWithText(page).performClick()
    }

    /**
     * Picks the editable node whose semantics include the label, and replaces its whole text
     * rather than appending to it.
     */
    private fun ComposeTestRule.field(label: String, text: String) =
        onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    @Test
    fun stockTemplatesAreAddedRefusedAndDeleted() {
        val (app, session) = StandIn.launch()
        app.use {
            rule.settings("板材库")
            // Waits until the page shows it has synced before adding anything, so the additions
            // build on the cloud state.
            rule.awaitText("已同步到云端")
            rule.onNodeWithContentDescription("新增").performClick()
            rule.field("标签", "白橡")
            rule.field("长", "2440")
            // A width of 0 must keep saving disabled. The next step puts in a valid width.
            rule.field("宽", "0")
            rule.onNodeWithText("保存").assertIsNotEnabled()
            rule.field("宽", "1220")
            rule.onNodeWithText("保存").performClick()
            // No count was entered, so the 999 shown is the count a new template starts with. 长
            // 2440 and 宽 1220 appear as 2440×1220.
            rule.awaitText("白橡  2440×1220 · 999 张")
            // The session from launch is nullable. The !! asserts that a session was signed in.
            rule.waitUntil(15_000) { library(session!!, "stocks").size == 1 }
            rule.onNodeWithContentDescription("删除").performClick()
            // After the delete icon, the text button with the same word confirms the deletion.
            rule.onNodeWithText("删除").performClick()
            rule.waitUntil(15_000) { library(session!!, "stocks").isEmpty() }
        }
    }

    @Test
    fun aStockTemplateFillsTheFirstBlankRowOfTheStockTable() {
        // Encoded with Panel's serializer so that seedLibrary stores the same JSON form the app
        // reads. Height 2440 and width 1220 are listed as 2440×1220.
        val template = kotlinx.serialization.json.Json.encodeToJsonElement(Panel.serializer(), Panel(width = "1220", height = "2440", count = "8", label = "白橡"))
        // The stock table starts with a single row that has only a count of 999. This is the row
        // the template is expected to fill.
        val project = Project(name = "书柜", input = CalculationInput(listOf(Panel(width = "400", height = "600")), listOf(Panel(count = "999"))))
        val (app, session) = StandIn.launch {
            seedLibrary(it, "stocks", JsonArray(listOf(template)))
            seedProjects(it, project)
        }
        app.use {
            rule.openProject("书柜")
            rule.onNodeWithContentDescription("板材库").performClick()
            rule.awaitText("白橡  2440×1220 · 8 张")
            rule.onNodeWithText("白橡  2440×1220 · 8 张").performClick()
            // Picking the template must overwrite that first row's label and change its count from
            // 999 to 8.
            rule.waitUntil(15_000) { cloudProjects(session!!).single().input.stockPanels.first().let { it.label == "白橡" && it.count == "8" } }
        }
    }

    @Test
    fun materialAndEdgeLibrariesAddRefuseDuplicatesAndDelete() {
        val (app, session) = StandIn.launch()
        app.use {
            rule.settings("材料库")
            rule.awaitText("已同步到云端")
            // Waits until the add button is enabled, not merely present, before clicking it.
            rule.await(hasContentDescription("新增材料") and isEnabled())
            rule.onNodeWithContentDescription("新增材料").performClick()
            rule.onNode(hasSetTextAction()).performTextInput("橡木")
            rule.onNodeWithText("添加").performClick()
            // Once no 添加 node is left, the add dialog has closed.
            rule.waitUntil(15_000) { rule.onAllNodesWithText("添加").fetchSemanticsNodes().isEmpty() }
            rule.awaitText("橡木")
            rule.await(hasContentDescription("新增材料") and isEnabled())
            rule.onNodeWithContentDescription("新增材料").performClick()
            rule.onNode(hasSetTextAction()).performTextInput("橡木")
            // Typing a name that is already in the library shows a duplicate warning and disables
            // adding.
            rule.awaitText("已有同名材料")
            rule.onNodeWithText("添加").assertIsNotEnabled()
            rule.onNodeWithText("取消").performClick()
            // The delete button's description carries the item's name, so each item's button can
            // be found on its own.
            rule.onNodeWithContentDescription("删除橡木").performClick()
            rule.waitUntil(15_000) { library(session!!, "materials").isEmpty() }
            rule.onNodeWithContentDescription("返回设置").performClick()
            rule.onNodeWithText("封边库").performClick()
            rule.awaitText("已同步到云端")
            rule.await(hasContentDescription("新增封边") and isEnabled())
            rule.onNodeWithContentDescription("新增封边").performClick()
            rule.onNode(hasSetTextAction()).performTextInput("PVC 1mm")
            rule.onNodeWithText("添加").performClick()
            // The edges library holds plain strings. Comparing with a one-element array checks
            // both the value and that nothing else was stored.
            rule.waitUntil(15_000) { library(session!!, "edges") == JsonArray(listOf(JsonPrimitive("PVC 1mm"))) }
        }
    }

    @Test
    fun aPartTakesAMaterialAndEdgeBandsFromTheLibraries() {
        // Both considerMaterial and considerEdgeBanding are set in the seeded options. The steps
        // below use the 材料 and 封边 cells of part row 1.
        val project = Project(name = "书柜", input = CalculationInput(
            listOf(Panel(width = "400", height = "600")), listOf(Panel(width = "1220", height = "2440")),
            Options(considerMaterial = true, considerEdgeBanding = true),
        ))
        val (app, session) = StandIn.launch {
            seedLibrary(it, "materials", JsonArray(listOf(JsonPrimitive("橡木"))))
            seedLibrary(it, "edges", JsonArray(listOf(JsonPrimitive("PVC"))))
            seedProjects(it, project)
        }
        app.use {
            rule.openProject("书柜")
            rule.onNodeWithContentDescription("部件 第1行 材料").performClick()
            rule.awaitText("橡木")
            rule.onNodeWithText("橡木").performClick()
            rule.waitUntil(15_000) { cloudProjects(session!!).single().input.panels.first().material == "橡木" }
            rule.onNodeWithContentDescription("部件 第1行 封边").performClick()
            rule.awaitText("封边设置")
            // The top edge's line shows the part's width, 400, with no band yet. After PVC is
            // picked the line changes, and 确定 saves the result.
            rule.onNodeWithText("上边 · 400：无封边").performClick()
            rule.awaitText("PVC")
            rule.onNodeWithText("PVC").performClick()
            rule.awaitText("上边 · 400：PVC")
            rule.onNodeWithText("确定").performClick()
            rule.waitUntil(15_000) { cloudProjects(session!!).single().input.panels.first().edge.top == "PVC" }
            // The edge cell is on screen again once the dialog has closed.
            rule.awaitDescription("部件 第1行 封边")
        }
    }
}
