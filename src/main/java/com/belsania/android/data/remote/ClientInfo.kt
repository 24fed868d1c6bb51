/*
 * Serializable client identity whose device defaults to "android" when not given.
 */
package com.belsania.android.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ClientInfo(val id: String, val device: String = "android")
