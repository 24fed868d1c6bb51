/*
 * Exposes the view model's single-project delete as a plain function value.
 */
package com.belsania.android

import com.belsania.android.projects.ProjectViewModel

internal fun projectDeleter(vm: ProjectViewModel): (String) -> Unit = vm::delete
