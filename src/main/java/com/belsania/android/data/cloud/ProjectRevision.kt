/*
 * Serializable body holding only a project's base revision number.
 */
package com.belsania.android.data.cloud

import kotlinx.serialization.Serializable

/**
 * Carries baseRevision alone, without ProjectWrite's name and data.
 */
@Serializable
data class ProjectRevision(val baseRevision: Long)
