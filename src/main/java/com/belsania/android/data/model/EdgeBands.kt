/*
 * Holds optional names for four edges, cleans them, offers them for submission only when enabled
 * and non-empty, and turns them a quarter for display.
 */
package com.belsania.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class EdgeBands(
    val top: String? = null,
    val left: String? = null,
    val bottom: String? = null,
    val right: String? = null,
) {
    fun names(): List<String> = listOfNotNull(top, left, bottom, right)

    fun normalized(): EdgeBands = EdgeBands(
        top = top.clean(),
        left = left.clean(),
        bottom = bottom.clean(),
        right = right.clean()
    )

    /**
     * Returns null when disabled or when every edge is null or blank after trimming, so a lone top
     * of "  " gives null.
     */
    fun submitted(enabled: Boolean): EdgeBands? {
        val normalized = normalized()
        return normalized.takeIf { enabled && normalized.names().isNotEmpty() }
    }

    /**
     * Each edge takes another's name: the old right shows on top, the old bottom on the left.
     */
    fun rotatedForDisplay(): EdgeBands = EdgeBands(
        top = right,
        left = bottom,
        bottom = left,
        right = top
    )

    private fun String?.clean(): String? = this?.trim()?.takeIf { it.isNotEmpty() }
}
