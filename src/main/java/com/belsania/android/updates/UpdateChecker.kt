/*
 * Fetches a remote JSON release description and publishes, through a StateFlow of UpdateState,
 * whether a build newer than currentBuild is known. The last fetched release and the last attempt
 * time persist in cacheFile, so availability survives restarts. check is guarded by a non-blocking
 * mutex, and manual calls skip the daily limit and set a notice that dismissNotice clears.
 */
package com.belsania.android.updates

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

class UpdateChecker(
    private val cacheFile: File,
    private val currentBuild: Int,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.SECONDS)
        .build(),
    private val endpoint: String = "https://releases.example/android-release.json",
) {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Any exception while reading, decoding or validating the cache falls back to a default
     * UpdateCache.
     */
    private var cache = runCatching {
        json.decodeFromString(UpdateCache.serializer(), cacheFile.readText()).also { it.release?.validated() }
    }.getOrDefault(UpdateCache())
    private val mutable = MutableStateFlow(UpdateState(available()))
    val state: StateFlow<UpdateState> = mutable.asStateFlow()
    private val lock = Mutex()
    private fun available() = cache.release?.takeIf { it.versionCode > currentBuild }

    suspend fun check(manual: Boolean = false, now: Long = System.currentTimeMillis()) {
        // tryLock is used instead of lock, so a concurrent second check returns at once rather
        // than queuing.
        if (!lock.tryLock()) return
        try {
            // Automatic checks run at most once a day; a clock moved backwards allows a new check.
            if (!manual && cache.lastAttempt > 0 && now >= cache.lastAttempt && now - cache.lastAttempt < 86_400_000L) return
            // lastAttempt is recorded before the fetch, so a failed automatic check still waits a
            // day before retrying.
            cache = cache.copy(lastAttempt = now)
            mutable.update { it.copy(checking = true, notice = null) }
            try {
                val release = withContext(Dispatchers.IO) {
                    val request = Request.Builder().url(endpoint)
                        .header("Accept", "application/json").build()
                    client.newCall(request).execute().use { response ->
                        kotlin.check(response.isSuccessful)
                        val responseBody = checkNotNull(response.body)
                        val source = responseBody.source()
                        // Asks for one byte beyond the 16,384-byte limit; if the buffer then holds
                        // more than the limit, the body is too large and check throws.
                        source.request(16_385L)
                        kotlin.check(source.buffer.size <= 16_384L)
                        json.decodeFromString(AppRelease.serializer(), source.readUtf8()).validated()
                    }
                }
                cache = cache.copy(release = release)
                val newer = available()
                // A manual check with a newer release gives AVAILABLE, and one whose versionCode
                // is at or below currentBuild gives LATEST; an automatic check clears the notice.
                mutable.value = UpdateState(newer, notice = if (manual) if (newer != null) UpdateNotice.AVAILABLE else UpdateNotice.LATEST else null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                mutable.update { current ->
                    current.copy(notice = if (manual) UpdateNotice.FAILED else null)
                }
            } finally {
                mutable.update { current -> current.copy(checking = false) }
                // NonCancellable lets the cache write finish even if the caller was cancelled;
                // write errors are ignored.
                withContext(NonCancellable + Dispatchers.IO) {
                    runCatching { cacheFile.writeText(json.encodeToString(UpdateCache.serializer(), cache)) }
                }
            }
        } finally {
            lock.unlock()
        }
    }

    fun dismissNotice() = mutable.update { it.copy(notice = null) }
}
