/*
 * Decoded reply to a submit; when taskId is absent, submit rejects it.
 */
package com.belsania.android.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class Submission(val statusCode: String, val taskId: String? = null)
