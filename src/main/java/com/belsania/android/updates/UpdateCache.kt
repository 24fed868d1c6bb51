/*
 * Serializable record of the last attempt time and an optional release, defaulting to 0 and null.
 */
package com.belsania.android.updates

import kotlinx.serialization.Serializable

@Serializable
data class UpdateCache(
    val lastAttempt: Long = 0L,
    val release: AppRelease? = null,
)
