/*
 * Holds one tile's size, position, rotation, orientation and optional label and edge bands as an
 * immutable record that kotlinx.serialization can encode and decode.
 */
package com.belsania.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only width and height lack defaults, so decoding requires just those two keys; isFinal is read
 * from and written to the key "final".
 */
@Serializable
data class Tile(
    val id: Int = 0,
    val width: Double,
    val height: Double,
    val x: Double = 0.0,
    val y: Double = 0.0,
    @SerialName("final") val isFinal: Boolean = false,
    val label: String? = null,
    val edge: EdgeBands? = null,
    val rotated: Boolean = false,
    val requestObjId: Int? = null,
    val hasChildren: Boolean = false,
    val orientation: Int = 0
)
