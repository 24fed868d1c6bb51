/*
 * Serializable library document with a kind, plus revision, JSON items and updatedAt defaulting to
 * zero or empty.
 */
package com.belsania.android.data.cloud

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

@Serializable
data class LibraryDocument(val kind: String, val revision: Long = 0, val items: JsonArray = JsonArray(emptyList()), val updatedAt: Long = 0)
