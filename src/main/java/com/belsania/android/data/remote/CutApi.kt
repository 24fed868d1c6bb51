/*
 * Talks to a remote calculation service. submit posts the encoded request and returns the task id,
 * while status and cancel fetch or delete that task and decode the returned status. Every call
 * goes through send. It joins the path to the base address, signs the method, the path with its
 * query, a timestamp and the body with the shared secret, and runs the call on the IO dispatcher.
 * HTTP error codes become ApiFailure, and the default client does not retry on connection failure.
 */
package com.belsania.android.data.remote

import com.belsania.android.data.codec
import com.belsania.android.data.model.CalculationInput
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** 只接受 HTTPS 端点，每个请求都带时间戳和签名。 */
class CutApi(
    private val baseUrl: String,
    private val secret: String,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .retryOnConnectionFailure(false)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
) : CalculationApi {
    override suspend fun submit(input: CalculationInput, clientId: String): String {
        val body = codec.encodeToString(calculationRequest(input, clientId)).toByteArray()
        val response = codec.decodeFromString<Submission>(send("POST", "/tasks", body))
        // A submission counts as accepted only when statusCode is the string "0" and a non-blank
        // task id is present; any other reply raises an error.
        if (response.statusCode != "0" || response.taskId.isNullOrBlank()) error("提交失败，服务器未返回任务编号")
        return response.taskId
    }

    override suspend fun status(id: String): TaskStatus =
        codec.decodeFromString(send("GET", "/tasks/${URLEncoder.encode(id, "UTF-8")}"))

    override suspend fun cancel(id: String, acceptResult: Boolean): TaskStatus =
        codec.decodeFromString(send("DELETE", "/tasks/${URLEncoder.encode(id, "UTF-8")}?acceptResult=$acceptResult"))

    private suspend fun send(method: String, path: String, body: ByteArray = byteArrayOf()): String = withContext(Dispatchers.IO) {
        val pathUrl = baseUrl.trimEnd('/') + path
        val url = pathUrl.toHttpUrl()
        // Both checks run before the request is built, so a plain-HTTP base address or a blank
        // secret fails without any network traffic.
        if (!url.isHttps || secret.isBlank()) error("尚未配置计算服务和签名密钥")
        val unixTime = System.currentTimeMillis() / 1000
        // The signed path uses the encoded path plus the query, so for cancel it includes
        // ?acceptResult=true or ?acceptResult=false.
        val canonicalPath = url.encodedPath + url.encodedQuery?.let { "?$it" }.orEmpty()
        val request = Request.Builder().url(url)
            .method(method, if (method == "POST") body.toRequestBody("application/json".toMediaType()) else null)
            .header("X-App-Key-Version", "1")
            .header("X-Timestamp", unixTime.toString())
            .header("X-Signature", RequestSigner.sign(secret, method, canonicalPath, unixTime, body))
            .build()
        // 协程取消时同时取消网络调用；已到达但未被接收的响应会被关闭
        val response = suspendCancellableCoroutine<Response> { continuation ->
            val call = client.newCall(request)
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // A failure that arrives after cancellation is ignored, because the
                    // continuation is no longer active.
                    if (continuation.isActive) continuation.resumeWith(Result.failure(e))
                }

                override fun onResponse(call: Call, response: Response) {
                    continuation.resume(response) { response.close() }
                }
            })
        }
        response.use { response ->
            if (!response.isSuccessful) throw ApiFailure(response.code, when (response.code) {
                401 -> "请求验证失败，请检查服务配置与设备时间"
                404 -> "任务已不存在"
                else -> "服务请求失败（${response.code}）"
            })
            response.body?.string() ?: error("服务器返回空响应")
        }
    }
}
