/*
 * Defines the saved project record and the pure functions that carry it through editing,
 * validation, background calculation and result reuse. Edits go through edited(), which raises
 * inputVersion when the input really changes. A task records that version and its input, and
 * markAccepted and completeTask write a SavedResult only while the project's activeTask id still
 * matches the task. hasReusableResult checks whether the current input still matches the saved
 * result's input, and groupLayouts folds identical result layouts together for display.
 */
package com.belsania.android.data.model

import com.belsania.android.data.remote.TaskStatus
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * updatedAt defaults to createdAt. inputVersion starts at 0 and is copied into tasks and saved
 * results, so a result can be matched to the input that produced it.
 */
@Serializable
data class Project(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "新项目",
    val note: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
    val inputVersion: Long = 0,
    val input: CalculationInput = CalculationInput(),
    val result: SavedResult? = null,
    val activeTask: ActiveTask? = null,
    val dataVersion: Int = 1,
    val cloudRevision: Long = 0
) {
    // The input version is only bumped when something other than the stack layouts changed.
    fun edited(name: String = this.name, note: String = this.note, input: CalculationInput = this.input): Project =
        copy(
            name = name,
            note = note,
            input = input,
            updatedAt = System.currentTimeMillis(),
            inputVersion = inputVersion + if (input.copy(options = input.options.copy(stackLayouts = this.input.options.stackLayouts)) != this.input) 1L else 0L
        )
}

/**
 * A row with only one dimension filled still participates, so validateInput then reports it as an
 * error.
 */
fun Panel.participatesInCalculation(): Boolean = enabled && (width.isNotBlank() || height.isNotBlank())

fun validateInput(input: CalculationInput): List<String> {
    val errors = mutableListOf<String>()
    // "0", "-1", "abc", "NaN" and "Infinity" fail. "2.5" passes.
    fun finitePositiveDecimal(value: String): Boolean = value.toDoubleOrNull()?.let { it.isFinite() && it > 0.0 } == true
    // Panels and stock are checked the same way: each list needs at least one participating row,
    // and every participating row needs a count that parses to an integer above zero.
    listOf("板件" to input.panels, "库存" to input.stockPanels).forEach { (label, panels) ->
        if (panels.none { it.participatesInCalculation() }) errors.add("请添加至少一个有效$label")
        panels.forEachIndexed { index, panel ->
            if (panel.participatesInCalculation() && !(finitePositiveDecimal(panel.width) && finitePositiveDecimal(panel.height) && (panel.count.toIntOrNull() ?: 0) > 0)) {
                errors.add("$label 第${index + 1}行：尺寸必须大于零，数量必须为正整数")
            }
        }
    }
    // The message is added once for each failing value, so two bad options give two identical
    // entries.
    listOf(input.options.cutThickness, input.options.minTrimDimension).forEach { value ->
        if (value.toDoubleOrNull()?.isFinite() != true || value.toDouble() < 0.0) errors.add("锯缝和修边必须为非负数")
    }
    return errors.toList()
}

/**
 * The draft wins only when neither its inputVersion nor its updatedAt is older than the stored
 * copy's. It then takes the stored result and activeTask, so task outcomes written to storage are
 * not lost.
 */
fun mergeDraft(draft: Project, stored: Project?): Project = when {
    stored == null -> draft
    draft.inputVersion >= stored.inputVersion && draft.updatedAt >= stored.updatedAt -> draft.copy(result = stored.result, activeTask = stored.activeTask)
    else -> stored
}

fun completeTask(project: Project, task: ActiveTask, status: TaskStatus): Project {
    // Statuses for a task that is no longer the active one leave the project unchanged.
    if (project.activeTask?.id != task.id) return project
    // markAccepted has already stored this task's result. If that result still belongs to the
    // task's input version, only the task is cleared.
    if (task.accepted && project.result?.inputVersion == task.inputVersion) {
        return project.copy(activeTask = null)
    }
    // Only a FINISHED status with a usable solution replaces the result. Otherwise the previous
    // result is kept, and the task is still cleared.
    val completedResult = status.solution?.takeIf { status.status == "FINISHED" && it.usable }?.let { solution ->
        SavedResult(task.inputVersion, task.input, solution, task.id)
    }
    return project.copy(result = completedResult ?: project.result, activeTask = null)
}

fun canDelete(project: Project, busy: Set<String>): Boolean =
    project.activeTask == null && project.id !in busy

fun draftForRestore(project: Project): Project =
    project.copy(result = null, activeTask = null)

fun shouldAccept(status: TaskStatus, target: Int): Boolean {
    val solution = status.solution ?: return false
    // A run can be accepted early. For example, with target 80, a RUNNING status at 85 with a
    // usable solution is accepted.
    return solution.usable && (status.status == "FINISHED" || (status.status == "RUNNING" && status.percentageDone >= target))
}

fun hasReusableResult(project: Project): Boolean {
    val saved = project.result ?: return false
    return saved.solution.usable && project.input.comparable() == saved.input.comparable()
}

/**
 * Disabled or blank rows and the display-only stackLayouts flag do not affect reuse.
 */
private fun CalculationInput.comparable(): CalculationInput = copy(
    panels = panels.filter { it.participatesInCalculation() },
    stockPanels = stockPanels.filter { it.participatesInCalculation() },
    options = options.copy(stackLayouts = true)
)

/**
 * Treats the target as 100. For example, 40 of 80 gives 50, 120 of 80 is clamped to 100, and a
 * negative value gives 0. Long arithmetic keeps large values from overflowing.
 */
fun displayCalculationProgress(percentageDone: Int, target: Int): Int {
    if (target <= 0) return 0
    return (percentageDone.coerceAtLeast(0).toLong() * 100L / target).coerceIn(0L, 100L).toInt()
}

/**
 * Mosaics without a requestStockId get an index-based key, so they never stack. Each group shows
 * its first member, and groups with equal counts keep their order of first appearance.
 */
fun groupLayouts(mosaics: List<Mosaic>, stack: Boolean): List<LayoutGroup> {
    if (!stack) return mosaics.map { LayoutGroup(it, 1) }
    // Layouts with the same stock, tiles, cuts, material and stock label are stacked together
    return mosaics.withIndex().groupBy { (index, mosaic) ->
        Triple(
            mosaic.requestStockId
                ?.let { "stock:$it" }
                ?: "unknown:$index",
            mosaic.tiles.map { listOf(it.x, it.y, it.width, it.height, it.isFinal, it.label, it.edge, it.rotated, it.requestObjId) },
            Pair(mosaic.cuts.map { listOf(it.x1, it.x2, it.y1, it.y2) }, Pair(mosaic.material, mosaic.stockLabel))
        )
    }.map { (_, members) -> LayoutGroup(members.first().value, members.size) }
        .sortedByDescending(LayoutGroup::count)
}

/**
 * Stores an early-accepted solution and flags the task, so completeTask can later clear the task
 * without overwriting this result.
 */
fun markAccepted(project: Project, task: ActiveTask, solution: Solution): Project =
    if (project.activeTask?.id != task.id) project
    else project.copy(
        result = SavedResult(task.inputVersion, task.input, solution, task.id),
        activeTask = task.copy(accepted = true)
    )

fun editPanelAndAppendBlank(
    rows: List<Panel>,
    next: Panel,
    stock: Boolean,
    newBlank: () -> Panel = {
        Panel(count = if (stock) "999" else "1")
    }
): List<Panel> {
    val index = rows.indexOfFirst { it.id == next.id }
    // An unknown id or an unchanged row returns the same list.
    if (index < 0 || rows[index] == next) return rows
    val edited = rows.map { row -> if (row.id == next.id) next else row }
    // Editing the last row appends a fresh blank row. Its count is 999 for stock and 1 otherwise.
    return if (index == rows.lastIndex) edited + newBlank() else edited
}

/**
 * Every copied row gets a new id, because rows are matched by id. The copy also gets a new project
 * id, new timestamps, inputVersion 0, and no result or task.
 */
fun duplicateProject(source: Project, name: String): Project = Project(
    name = name.trim(),
    note = source.note,
    input = source.input.copy(
        panels = source.input.panels.map { it.copy(id = UUID.randomUUID().toString()) },
        stockPanels = source.input.stockPanels.map { it.copy(id = UUID.randomUUID().toString()) }
    )
)
