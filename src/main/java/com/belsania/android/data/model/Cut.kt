/*
 * Holds one serializable cut record: four required coordinates plus optional size, coordinate,
 * orientation and tile-id fields.
 */
package com.belsania.android.data.model

import kotlinx.serialization.Serializable

/**
 * The nullable fields default to null, so decoding accepts input that omits them, but all four
 * coordinates must be present.
 */
@Serializable
data class Cut(
    val x1: Double,
    val x2: Double,
    val y1: Double,
    val y2: Double,
    val originalWidth: Double? = null,
    val originalHeight: Double? = null,
    val cutCoord: Double? = null,
    val horizontal: Boolean? = null,
    val originalTileId: Int? = null,
    val child1TileId: Int? = null,
    val child2TileId: Int? = null,
)
