package com.belsania.android.settings

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/** Pause-or-dispose result of a resume/pause effect; it performs no action. */
class DefaultProjectOptionsPauseResult(
    private val scope: LifecycleResumePauseEffectScope
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Nothing runs on pause or dispose; the local only treats scope as its LifecycleOwner.
     */
    override fun runPauseOrOnDisposeEffect() {
        val lifecycleOwner: LifecycleOwner = scope
    }
}
