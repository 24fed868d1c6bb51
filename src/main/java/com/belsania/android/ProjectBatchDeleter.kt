/*
 * Adapts the view model's batch deletion into a suspending function value.
 */
package com.belsania.android

import com.belsania.android.projects.ProjectViewModel

internal fun projectBatchDeleter(vm: ProjectViewModel): suspend (List<String>) -> Boolean = vm::deleteProjects
