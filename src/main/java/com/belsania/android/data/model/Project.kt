package com.belsania.android.data.model

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * updatedAt defaults to createdAt, so a new project reads as unedited. inputVersion tracks input
 * only: name, note or stack-layout-only edits through edited refresh updatedAt without bumping it.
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
