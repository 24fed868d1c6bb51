/*
 * Suspending contract for remote calculations: submit sends an input with a client id, while
 * status and cancel each take an id string.
 */
package com.belsania.android.data.remote

import com.belsania.android.data.model.CalculationInput
import java.io.UnsupportedEncodingException

interface CalculationApi {
    suspend fun submit(input: CalculationInput, clientId: String): String

    @Throws(UnsupportedEncodingException::class)
    suspend fun status(id: String): TaskStatus

    /**
     * acceptResult is false unless the caller passes it.
     */
    @Throws(UnsupportedEncodingException::class)
    suspend fun cancel(id: String, acceptResult: Boolean = false): TaskStatus
}
