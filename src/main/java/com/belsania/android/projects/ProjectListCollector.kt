/*
 * Writes each emitted project list into the view model's state, replacing only the projects field
 * and keeping the rest of the state.
 */
package com.belsania.android.projects

import com.belsania.android.data.model.Project
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ProjectListCollector(
    private val viewModel: ProjectViewModel,
) : FlowCollector<List<Project>> {
    override suspend fun emit(value: List<Project>) {
        viewModel.mutable.update { it.copy(projects = value) }
    }
}
