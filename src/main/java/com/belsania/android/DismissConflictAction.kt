/*
 * Wraps the view model's conflict dismissal as a plain no-argument function object.
 */
package com.belsania.android

import com.belsania.android.projects.ProjectViewModel

private class DismissConflictAction(private val model: ProjectViewModel) : () -> Unit {
    override fun invoke() {
        model.dismissConflict()
    }
}
