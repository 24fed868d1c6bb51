/*
 * Holds cutting settings as a serializable data class; the two lengths are strings, and priority,
 * orientation preference and units are integer codes.
 */
package com.belsania.android.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ApiConfiguration(
    val cutThickness: String,
    val minTrimDimension: String,
    val optimizationPriority: Int,
    val cutOrientationPreference: Int,
    val considerOrientation: Boolean,
    val useSingleStockUnit: Boolean,
    val units: Int
)
