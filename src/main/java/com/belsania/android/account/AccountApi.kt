/*
 * Wraps an HTTPS account service behind suspend calls. Each public call builds an optional JSON
 * body, passes it to send, and decodes the returned text with a lenient Json instance. send is the
 * only route to the network: it refuses to run unless baseUrl parses as an https URL, adds a
 * bearer token when one is given, and turns non-2xx replies into AccountFailure. challenge and
 * login send no token, while the /v1/me calls and logout expect the token from a login session.
 */
package com.belsania.android.account

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The default client makes one attempt per call, with no retry on connection failure and no
 * redirect following, so a 3xx reply reaches send as a failure.
 */
class AccountApi(
    private val baseUrl: String,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build(),
) {
    /**
     * ignoreUnknownKeys lets the server add response fields without breaking decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    val configured: Boolean
        get() = baseUrl.toHttpUrlOrNull()?.isHttps == true

    suspend fun challenge(): LoginChallenge =
        json.decodeFromString(LoginChallenge.serializer(), send("POST", "/v1/auth/alipay/challenge"))

    suspend fun login(account: String, code: String): AccountSession {
        val body = json.encodeToString(LoginRequest.serializer(), LoginRequest(account, code))
        val session = json.decodeFromString(
            AccountSession.serializer(),
            send("POST", "/v1/auth/alipay/login", body = body),
        )
        // Rejects a well-formed reply that has an empty id or token or a non-positive lifetime,
        // raising IllegalStateException rather than AccountFailure.
        check(session.userId.isNotBlank() && session.token.isNotBlank() && session.expiresIn > 0) {
            "登录响应无效，请重试"
        }
        return session
    }

    internal suspend fun reportDevice(token: String, device: LoginDevice = LoginDevice.current()) {
        send("POST", "/v1/me/device", token, json.encodeToString(LoginDevice.serializer(), device))
    }

    suspend fun profile(token: String): AccountProfile =
        json.decodeFromString(AccountProfile.serializer(), send("GET", "/v1/me", token))

    /**
     * Fetches the whole profile and keeps only the id.
     */
    suspend fun me(token: String): String = profile(token).userId

    suspend fun closeAccount(token: String, account: String, code: String) {
        send(
            "POST",
            "/v1/me/close",
            token,
            json.encodeToString(CloseAccountRequest.serializer(), CloseAccountRequest(account, code)),
        )
    }

    suspend fun logout(token: String) {
        send("POST", "/v1/auth/logout", token)
    }

    // Performs the request on the IO dispatcher and maps failing status codes to user-facing messages.
    internal suspend fun send(method: String, path: String, token: String? = null, body: String = ""): String = withContext(Dispatchers.IO) {
        check(configured) { "账号服务尚未配置" }
        // Only POST and PUT get a body, so challenge and logout send an empty JSON body and GET
        // sends none.
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + path)
            .method(method, if (method == "POST" || method == "PUT") body.toRequestBody("application/json".toMediaType()) else null)
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val message = when (response.code) {
                    401 -> "登录已过期，请重新登录"
                    409 -> "项目已在其他设备修改"
                    413 -> "项目过大，暂时无法保存到云端"
                    503 -> "账号服务尚未就绪，请稍后重试"
                    else -> "服务请求失败，请稍后重试"
                }
                throw AccountFailure(response.code, message, text)
            }
            text
        }
    }
}
