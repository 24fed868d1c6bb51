/*
 * Describes one serializable panel, holding width, height and count as text rather than numbers.
 */
package com.belsania.android.data.model

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Each construction without an id draws a fresh random UUID, while copy() keeps the existing id.
 */
@Serializable
data class Panel(
  val id: String = UUID.randomUUID().toString(),
  val width: String = "",
  val height: String = "",
  val count: String = "1",
  val label: String = "",
  val material: String = "DEFAULT_MATERIAL",
  val orientation: Int = 0,
  val enabled: Boolean = true,
  val edge: EdgeBands = EdgeBands(),
)
