/*
 * Serializable cache mapping string keys to library documents; empty map by default.
 */
package com.belsania.android.data.cloud

import kotlinx.serialization.Serializable

@Serializable
internal data class LibraryCache(val documents: Map<String, LibraryDocument> = emptyMap())
