package com.belsania.android.library

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

// Nothing needs releasing when the screen pauses or leaves composition.
private fun LifecycleResumePauseEffectScope.onPause(): LifecyclePauseOrDisposeEffectResult =
    onPauseOrDispose { }
