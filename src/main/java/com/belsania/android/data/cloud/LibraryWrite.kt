/*
 * Serializable pairing of a base revision number with a JSON item array.
 */
package com.belsania.android.data.cloud

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

@Serializable
internal data class LibraryWrite(val baseRevision: Long, val items: JsonArray)
