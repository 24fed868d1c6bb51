package com.belsania.android.projects

import com.belsania.android.data.cloud.CloudConflict
import com.belsania.android.data.model.Project

/**
 * Every field has a default, so ProjectUiState() is an empty, online, idle state.
 * It is loading until the view model's first list of local projects arrives.
 */
data class ProjectUiState(
    val projects: List<Project> = emptyList(),
    val busy: Set<String> = emptySet(),
    val progress: Map<String, Int> = emptyMap(),
    val message: String? = null,
    val online: Boolean = true,
    val refreshing: Boolean = false,
    val conflict: CloudConflict? = null,
    val membershipRequired: Boolean = false,
    val loading: Boolean = true,
)
