/*
 * Sends calculation requests under /v1/calculations. Submit posts an encoded request, while status
 * and cancel fetch or delete one task by id. All three go through send, which attaches the current
 * session token and turns AccountFailure into ApiFailure.
 */
package com.belsania.android.data.remote

import com.belsania.android.account.AccountApi
import com.belsania.android.account.AccountFailure
import com.belsania.android.account.AccountSession
import com.belsania.android.data.codec
import com.belsania.android.data.model.CalculationInput
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class MemberCalculationApi(
    private val api: AccountApi,
    private val session: () -> AccountSession?,
    private val expired: () -> Unit,
) : CalculationApi {
    override suspend fun submit(input: CalculationInput, clientId: String): String {
        val body = codec.encodeToString(calculationRequest(input, clientId))
        val response = codec.decodeFromString<Submission>(send(method = "POST", path = "", body = body))
        // Only statusCode "0" with a non-blank taskId is accepted. Anything else, including a null
        // taskId, throws IllegalStateException.
        return response.takeIf { it.statusCode == "0" }?.taskId?.takeIf(String::isNotBlank)
            ?: error("服务器未确认计算任务，请勿重复提交")
    }

    override suspend fun status(id: String): TaskStatus =
        codec.decodeFromString(send(method = "GET", path = "/${task(id)}"))

    override suspend fun cancel(id: String, acceptResult: Boolean): TaskStatus =
        codec.decodeFromString(send(method = "DELETE", path = "/${task(id)}?acceptResult=$acceptResult"))

    private fun task(id: String): String {
        // An id that is not 1 to 128 letters, digits, underscores or hyphens fails with
        // IllegalArgumentException before any request, so it cannot change the path or query.
        require(Regex("[A-Za-z0-9_-]{1,128}").matches(id))
        return id
    }

    // Sends with the current session token and rejects the response if the account changed meanwhile.
    private suspend fun send(method: String, path: String, body: String = ""): String {
        val current = session() ?: throw ApiFailure(401, "请先登录")
        return try {
            api.send(method, "/v1/calculations$path", current.token, body)
                .also { check(session()?.token == current.token) { "账号已切换" } }
        } catch (failure: AccountFailure) {
            // Expired is skipped when the session changed during the call, so a stale 401 does not
            // end a newer login.
            if (failure.status == 401 && session()?.token == current.token) expired()
            throw ApiFailure(
                failure.status,
                when (failure.status) {
                    403 -> "免费次数已用完或正在计算，请开通会员或等待当前计算完成"
                    404 -> "任务已不存在或不属于当前账号"
                    else -> failure.message ?: "计算服务请求失败"
                },
            )
        }
    }
}
