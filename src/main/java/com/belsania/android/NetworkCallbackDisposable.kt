/*
 * Disposable effect result that unregisters the project network callback from the connectivity
 * manager when the effect leaves composition.
 */
package com.belsania.android

import android.net.ConnectivityManager

import androidx.compose.runtime.DisposableEffectResult

internal class NetworkCallbackDisposable(
    private val manager: ConnectivityManager,
    private val callback: ProjectNetworkCallback
) : DisposableEffectResult {
    override fun dispose() = manager.unregisterNetworkCallback(callback)
}
