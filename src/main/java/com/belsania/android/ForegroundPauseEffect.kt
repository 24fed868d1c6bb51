/*
 * Ends a resume/pause lifecycle effect by marking the project view model as not in the foreground,
 * on pause or on leaving composition.
 */
package com.belsania.android

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

import com.belsania.android.projects.ProjectViewModel

private class ForegroundPauseEffect(
    private val scope: LifecycleResumePauseEffectScope,
    private val vm: ProjectViewModel
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() = vm.setForeground(false)
}
