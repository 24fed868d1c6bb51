/*
 * Serializable choice between two DXF export modes: part locations or cut list.
 */
package com.belsania.android.export.dxf

import kotlinx.serialization.Serializable

@Serializable
enum class DxfMode {
    PART_LOCATIONS,
    CUT_LIST,
}
