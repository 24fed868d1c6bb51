/*
 * Serializable request body that bundles panels, stock panels, the configuration and client info.
 */
package com.belsania.android.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ApiRequest(
    val panels: List<ApiPanel>,
    val stockPanels: List<ApiPanel>,
    val configuration: ApiConfiguration,
    val clientInfo: ClientInfo,
)
