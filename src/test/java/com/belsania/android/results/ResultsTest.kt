/*
 * Drives the results page of one seeded project through Compose UI tests under Robolectric: each
 * test seeds the same project, opens it, runs the calculation, and then checks the page or one of
 * its two exports. The native graphics mode is what lets captureToImage render real pixels here,
 * and the first test compares those bitmaps directly. The export tests find the written file under
 * the cache's exports folder. They read the share chooser from the activity starts recorded by the
 * shadow application.
 */
package com.belsania.android.results

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belsania.android.StandIn
import com.belsania.android.awaitDescription
import com.belsania.android.awaitText
import com.belsania.android.openProject
import com.belsania.android.data.model.CalculationInput
import com.belsania.android.data.model.EdgeBands
import com.belsania.android.data.model.Options
import com.belsania.android.data.model.Panel
import com.belsania.android.data.model.Project
import com.belsania.android.seedProjects
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.util.zip.InflaterInputStream

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ResultsTest {
    /**
     * An empty rule starts no activity: StandIn.launch opens it in each test, and the rule only
     * finds and drives the content on screen.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    // One part per sheet, twice (two identical layouts), and one part no sheet can hold.
    private val project = Project(
        name = "衣柜",
        input = CalculationInput(
            listOf(
                Panel(width = "1200", height = "2400", count = "2", label = "门板", edge = EdgeBands(top = "PVC")),
                Panel(width = "3000", height = "3000", label = "超大"),
            ),
            listOf(Panel(width = "1220", height = "2440", count = "5")),
            Options(considerEdgeBanding = true),
        ),
    )

    /**
     * Assumes the project list is on screen; the final wait makes every later call run only once
     * the result page has appeared.
     */
    private fun ComposeTestRule.calculate() {
        openProject("衣柜")
        onNodeWithText("计算").performClick()
        awaitText("总体统计")
    }

    /**
     * Walks cache/exports and all its subfolders, keeping files whose extension matches exactly.
     */
    private fun exports(extension: String) =
        ApplicationProvider.getApplicationContext<Application>().cacheDir.resolve("exports").walk().filter { it.extension == extension }.toList()

    /**
     * nextStartedActivity removes the start it returns from the shadow's queue, so each call sees
     * the next activity started; peek only checks without taking it.
     */
    private fun ComposeTestRule.sharedChooser(): Intent {
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        waitUntil(15_000) { app.peekNextStartedActivity() != null }
        return app.nextStartedActivity
    }

    @Test
    fun theResultPageShowsSummaryStackedLayoutsAndPartsThatDidNotFit() {
        StandIn.launch { seedProjects(it, project) }.first.use {
            rule.calculate()
            // Edge banding is switched on in the options, so the PVC band on the door panels' top
            // edge must be listed.
            rule.awaitText("封边 PVC")
            rule.awaitText("× 2 张")
            // The 3000×3000 part is larger than the 1220×2440 sheet in both turns, so it must
            // appear among the unplaced parts; the scroll fails if that text is missing.
            rule.onNodeWithText("部件尺寸超过可用板材").performScrollTo()
            // The bitmap is captured once before the loop, so each control is compared with the
            // untouched drawing. The layout is scrolled back into view before the capture after
            // Reset, because scrolling to the controls can move it off screen.
            val layout = rule.onNodeWithContentDescription("排样方案1，点击查看大图").performScrollTo()
            val drawn = layout.captureToImage().asAndroidBitmap()
            for (control in listOf("+", "Kolory", "W×H", "Partia", "Obrót")) {
                rule.onNodeWithText(control).performScrollTo().performClick()
                assertFalse(control, drawn.sameAs(layout.captureToImage().asAndroidBitmap()))
                rule.onNodeWithText("Reset").performScrollTo().performClick()
                assertTrue(control, drawn.sameAs(layout.performScrollTo().captureToImage().asAndroidBitmap()))
            }
            // Clicking the layout opens the enlarged view. The last Back node is clicked because
            // more than one can exist while that view is open. The wait ends only when no node
            // described as 放大 remains.
            layout.performClick()
            rule.awaitDescription("放大")
            rule.onNodeWithContentDescription("放大").performClick()
            rule.onAllNodesWithContentDescription("Back").onLast().performClick()
            rule.waitUntil { rule.onAllNodesWithContentDescription("放大").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun dxfExportWritesTheLayoutsAndSharesThem() {
        StandIn.launch { seedProjects(it, project) }.first.use {
            rule.calculate()
            rule.onNodeWithContentDescription("Export").performClick()
            rule.onNodeWithText("DXF…").performClick()
            rule.awaitText("导出 DXF")
            rule.onNodeWithText("导出").performClick()
            // The chooser opens once the file is whole.
            assertEquals(Intent.ACTION_CHOOSER, rule.sharedChooser().action)
            // single() fails the test if the export wrote no DXF file or more than one.
            val dxf = exports("dxf").single().readText()
            assertTrue(dxf.contains("ENTITIES"))
            // Each placed part is a rectangle of four lines on the PANELS layer.
            assertEquals(8, Regex("LINE\\s+8\\s+PANELS").findAll(dxf).count())
        }
    }

    private fun ComposeTestRule.openPdfOptions() {
        onNodeWithContentDescription("Export").performClick()
        onNodeWithText("PDF…").performClick()
        awaitText("PDF 导出")
    }

    /**
     * Replaces the whole text of the only editable field and confirms. onNode fails if more than
     * one text field is showing.
     */
    private fun ComposeTestRule.editPdfName(name: String) {
        onNodeWithText("文件名").performClick()
        onNode(hasSetTextAction()).performTextReplacement(name)
        onNodeWithText("确定").performClick()
    }

    // The content card's switches: summary, cut table, date.
    private fun dateToggle() = isToggleable() and hasAnyAncestor(hasTestTag("pdf-content"))

    @Test
    fun pdfExportWritesThePagesSharesThemAndRemembersTheOptions() {
        StandIn.launch { seedProjects(it, project) }.first.use {
            rule.calculate()
            rule.openPdfOptions()
            // A name of a single space must leave the export button disabled.
            rule.editPdfName(" ")
            rule.onNodeWithText("导出").assertIsNotEnabled()
            rule.editPdfName("衣柜下料")
            // Index 2 is the third switch in the card, which is the date. It is toggled off here
            // and must still be off when the dialog reopens.
            rule.onAllNodes(dateToggle())[2].performClick()
            rule.onNodeWithText("导出").performClick()
            // The chooser opens once the file is whole.
            assertEquals(Intent.ACTION_CHOOSER, rule.sharedChooser().action)
            val file = exports("pdf").single()
            assertEquals("衣柜下料.pdf", file.name)
            // ISO-8859-1 maps each byte to one char and back. String offsets therefore equal byte
            // offsets, and the stream bytes can be cut out and restored unchanged.
            val pdf = file.readBytes().toString(Charsets.ISO_8859_1)
            assertTrue(pdf.startsWith("%PDF"))
            // Each page is one image; every page has ink and the layouts are drawn in colour.
            val pages = Regex("/Length (\\d+) >>\nstream\n").findAll(pdf).filter { "/Image" in pdf.substring(0, it.range.first).substringAfterLast("obj") }
                .map { InflaterInputStream(pdf.substring(it.range.last + 1).take(it.groupValues[1].toInt()).toByteArray(Charsets.ISO_8859_1).inputStream()).readBytes() }.toList()
            // Each entry is a stream whose object header, meaning the text after the last obj
            // before it, names /Image. The stream is read for exactly its /Length bytes and
            // inflated.
            assertTrue(pages.isNotEmpty())
            // A page made only of 0xff bytes would be plain white.
            assertTrue(pages.all { page -> page.any { it != 0xff.toByte() } })
            // Bytes are read as RGB triples, and a triple whose three values are not all equal is
            // not grey.
            assertTrue(pages.any { page -> (page.indices step 3).any { page[it] != page[it + 1] || page[it + 1] != page[it + 2] } })
            // Reopening the dialog must show the name and switch state kept from the last export.
            rule.openPdfOptions()
            rule.awaitText("衣柜下料")
            rule.onAllNodes(dateToggle())[2].assertIsOff()
        }
    }
}
