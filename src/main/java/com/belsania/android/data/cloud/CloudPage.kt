/*
 * Holds one kotlinx-serializable page of CloudProject items with its nextCursor and hasMore paging
 * fields.
 */
package com.belsania.android.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class CloudPage(
    val projects: List<CloudProject>,
    val nextCursor: Long,
    val hasMore: Boolean
)
