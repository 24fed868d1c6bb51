/*
 * Serializable panel record: width and height are required, count defaults to one, and every other
 * field defaults to null.
 */
package com.belsania.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FinalPanel(
    val width: Double,
    val height: Double,
    val count: Int = 1,
    val label: String? = null,
    val material: String? = null,
    val requestObjId: Int? = null,
    val id: Int? = null,
    val reasonCode: String? = null,
)
