/*
 * Exposes the view model's rename operation as a two-string function value.
 */
package com.belsania.android

import com.belsania.android.projects.ProjectViewModel

internal fun projectRenamer(vm: ProjectViewModel): (String, String) -> Unit = vm::rename
