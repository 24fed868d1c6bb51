/*
 * Immutable snapshot of whether a check is running, which release was found, and which notice to
 * show.
 */
package com.belsania.android.updates

data class UpdateState(
    val available: AppRelease? = null,
    val checking: Boolean = false,
    val notice: UpdateNotice? = null
)
