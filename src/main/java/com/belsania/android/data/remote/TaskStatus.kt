/*
 * Holds a task's status and progress; each field except status takes its default when absent on
 * decode.
 */
package com.belsania.android.data.remote

import com.belsania.android.data.model.Solution
import kotlinx.serialization.Serializable

@Serializable
data class TaskStatus(
    val status: String,
    val percentageDone: Int = 0,
    val solution: Solution? = null,
    val resultAvailable: Boolean = false,
)
