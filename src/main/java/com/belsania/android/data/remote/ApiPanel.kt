/*
 * Holds one panel record exchanged with the remote API, which kotlinx.serialization decodes and
 * encodes.
 */
package com.belsania.android.data.remote

import com.belsania.android.data.model.EdgeBands
import kotlinx.serialization.Serializable

/**
 * Input that lacks the enabled or edge keys still decodes, taking true and null.
 */
@Serializable
data class ApiPanel(
    val id: Int,
    val width: String,
    val height: String,
    val count: Int,
    val enabled: Boolean = true,
    val material: String,
    val orientation: Int,
    val label: String,
    val edge: EdgeBands? = null
)
