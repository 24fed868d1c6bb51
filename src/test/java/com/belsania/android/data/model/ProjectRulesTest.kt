/*
 * Plain JUnit tests of the pure project rules in the model package. They cover validation
 * messages, when a task status is accepted, how a finished task is recorded, when a saved result
 * still matches the input, and the grouping of identical layouts. Shared fixtures are one 600×400
 * part with count 2, one 2440×1220 sheet with count 5, and a one-tile mosaic wrapped in a
 * Solution.
 */
package com.belsania.android.data.model

import com.belsania.android.data.remote.TaskStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProjectRulesTest {
    private val part = Panel(width = "600", height = "400", count = "2")
    private val sheet = Panel(width = "2440", height = "1220", count = "5")
    private val input = CalculationInput(listOf(part), listOf(sheet))
    private val mosaic = Mosaic(tiles = listOf(Tile(width = 2440.0, height = 1220.0)), requestStockId = 1001)
    private val solution = Solution(mosaics = listOf(mosaic))

    @Test
    fun validateInputNamesEachFault() {
        assertEquals(emptyList<String>(), validateInput(input))
        // Count 0 on row 1 gives one row message, the disabled second row adds none, and
        // cutThickness -1 gives the options message, so exactly two errors come back in that
        // order.
        val errors = validateInput(input.copy(panels = listOf(part.copy(count = "0"), part.copy(enabled = false)), options = Options(cutThickness = "-1")))
        assertEquals(listOf("板件 第1行：尺寸必须大于零，数量必须为正整数", "锯缝和修边必须为非负数"), errors)
        // A single blank Panel does not count as a valid part.
        assertEquals(listOf("请添加至少一个有效板件"), validateInput(input.copy(panels = listOf(Panel()))))
    }

    @Test
    fun shouldAcceptAFinishedOrFarEnoughSolution() {
        // With threshold 90: FINISHED at 100 is accepted, and RUNNING at exactly 90 is accepted,
        // so the bound is inclusive. RUNNING at 50 is refused, and so is FINISHED with an empty
        // Solution.
        assertTrue(shouldAccept(TaskStatus("FINISHED", 100, solution), 90))
        assertTrue(shouldAccept(TaskStatus("RUNNING", 90, solution), 90))
        assertFalse(shouldAccept(TaskStatus("RUNNING", 50, solution), 90))
        assertFalse(shouldAccept(TaskStatus("FINISHED", 100, Solution()), 90))
    }

    @Test
    fun completeTaskKeepsOnlyItsOwnFinishedResult() {
        // The task's version 3 matches the project's inputVersion 3, so a FINISHED status is saved
        // as the result together with the task id.
        val task = ActiveTask("t1", 3, input)
        val project = Project(input = input, inputVersion = 3, activeTask = task)
        val done = completeTask(project, task, TaskStatus("FINISHED", 100, solution))
        assertEquals(SavedResult(3, input, solution, "t1"), done.result)
        assertNull(done.activeTask)
        assertNull(completeTask(project, task, TaskStatus("ERROR")).result)
        // A task with a different id leaves the project unchanged.
        assertEquals(project, completeTask(project, task.copy(id = "other"), TaskStatus("FINISHED", 100, solution)))
    }

    @Test
    fun hasReusableResultIgnoresBlankRowsAndStacking() {
        val project = Project(input = input, result = SavedResult(0, input, solution))
        // An extra blank panel and stackLayouts = false still reuse the result, while cutThickness
        // 3 does not.
        val sameInput = input.copy(panels = input.panels + Panel(), options = Options(stackLayouts = false))
        assertTrue(hasReusableResult(project.copy(input = sameInput)))
        assertFalse(hasReusableResult(project.copy(input = input.copy(options = Options(cutThickness = "3")))))
    }

    @Test
    fun groupLayoutsStacksIdenticalSheets() {
        val other = mosaic.copy(requestStockId = 1002)
        // For mosaics [A, B, A] with stacking, the groups are A×2 then B×1 in first-seen order.
        // Without stacking, there are 3 groups.
        assertEquals(listOf(LayoutGroup(mosaic, 2), LayoutGroup(other, 1)), groupLayouts(listOf(mosaic, other, mosaic), true))
        assertEquals(3, groupLayouts(listOf(mosaic, other, mosaic), false).size)
    }
}
