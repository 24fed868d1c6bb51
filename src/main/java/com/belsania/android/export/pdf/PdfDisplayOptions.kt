/*
 * Bundles the label size and drawing switches that the PDF report writer receives.
 */
package com.belsania.android.export.pdf

data class PdfDisplayOptions(
    val labelSize: Float = 12F,
    val colors: Boolean = true,
    val dimensions: Boolean = true,
    val order: Boolean = false,
    val rotated: Boolean = false,
)
