/*
 * Exposes the view model's duplicate operation as a two-string function value.
 */
package com.belsania.android

import com.belsania.android.projects.ProjectViewModel

internal fun projectDuplicator(vm: ProjectViewModel): (String, String) -> Unit = vm::duplicate
