package com.belsania.android.projects

import androidx.compose.runtime.MutableState
import com.belsania.android.data.model.Project
import kotlinx.coroutines.sync.Mutex

/**
 * Suspending entry point that forwards its arguments unchanged to save.
 */
suspend fun runProjectSave(
    saveLock: Mutex,
    vm: ProjectViewModel,
    draft: MutableState<Project>,
    saved: MutableState<Boolean>
) {
    save(saveLock, vm, draft, saved)
}
