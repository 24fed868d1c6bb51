/*
 * Settings for an optimization run, serializable with kotlinx.serialization; every field has a
 * default, so input that omits a field decodes to that default.
 */
package com.belsania.android.data.model

import kotlinx.serialization.Serializable

/**
 * cutThickness and minTrimDimension hold numbers as text, such as "4", so callers must parse them
 * before any arithmetic.
 */
@Serializable
data class Options(
    val cutThickness: String = "4",
    val minTrimDimension: String = "0",
    val optimizationPriority: Int = 0,
    val cutOrientationPreference: Int = 0,
    val considerOrientation: Boolean = false,
    val useSingleStockUnit: Boolean = false,
    val units: Int = 0,
    val optimizationLevel: Int = 5,
    val considerMaterial: Boolean = false,
    val stackLayouts: Boolean = true,
    val considerEdgeBanding: Boolean = false,
)
