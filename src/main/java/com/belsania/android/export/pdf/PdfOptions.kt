package com.belsania.android.export.pdf

import kotlinx.serialization.Serializable

@Serializable
data class PdfOptions(
    val fontSize: Int = 0,
    val headerText: String = "下料宝",
    val additionalText: String = "",
    val showsSummary: Boolean = true,
    val showsCutsTable: Boolean = true,
    val showsDate: Boolean = true,
) {
    /**
     * fontSize 0, 1 or 2 maps to scale 1, 1.2 or 1.4; other values clamp, so 5 gives 1.4.
     */
    val fontScale: Float
        get() = listOf(1F, 1.2F, 1.4F)[fontSize.coerceIn(0, 2)]

    // Clamps the font size and limits the header to one line and the extra text to five lines.
    fun normalized() =
        copy(
            fontSize = fontSize.coerceIn(0, 2),
            headerText = headerText.replace(Regex("[\\r\\n]+"), " ").take(80),
            additionalText = additionalText.lines().take(5).joinToString("\n").take(300),
        )
}
