/*
 * Pairs one Mosaic with an Int count, both required with no defaults.
 */
package com.belsania.android.data.model

data class LayoutGroup(
    val mosaic: Mosaic,
    val count: Int,
)
