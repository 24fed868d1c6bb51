/*
 * Keeps the signed-in account session for the UI and drives login, logout and account closure
 * through the Alipay SDK's AuthTask and the account API. A stored session is loaded at startup and
 * checked against the server profile. Every action follows the same steps: check the busy flag,
 * set it, do the network and auth work in a viewModelScope coroutine, write or clear the store on
 * the IO dispatcher, and only then update `session`, `sessions` and `state`. The private `session`
 * field is the reference that `refresh` compares against to drop stale results.
 */
package com.belsania.android.account

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alipay.sdk.app.AuthTask
import com.belsania.android.PrivacyConsent
import com.belsania.android.billing.PendingPurchaseStore
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AccountViewModel @JvmOverloads constructor(
    application: Application,
    private val api: AccountApi = AccountApi("https://accounts.example"),
) : AndroidViewModel(application) {
    private val store = AccountSessionStore(application)
    /**
     * Read and written only inside viewModelScope coroutines, on the main dispatcher after each
     * withContext returns. `sessions` publishes it to observers.
     */
    private var session: AccountSession? = null
    private val sessions = MutableStateFlow<AccountSession?>(null)
    val sessionState: StateFlow<AccountSession?> = sessions.asStateFlow()
    /**
     * Starts busy so login, closeAccount and logout ignore calls until init has loaded the stored
     * session.
     */
    private val mutable = MutableStateFlow(State(busy = true))
    val state: StateFlow<State> = mutable.asStateFlow()
    val configured get() = api.configured

    init {
        viewModelScope.launch {
            session = withContext(Dispatchers.IO) { store.read() }
            mutable.value =
                State(userId = session?.userId, busy = session != null)
            // `sessions` is published only after this verification. If refresh hits a 401,
            // `session` is already null by then, so observers never see the rejected session.
            if (session != null) refresh()
            sessions.value = session
            // Clears busy even when refresh replaced the state with a message-only State.
            mutable.value = mutable.value.copy(busy = false)
        }
    }

    /**
     * Clears memory and state at once. The file delete runs afterwards in its own coroutine and
     * does not check busy.
     */
    fun invalidate() {
        sessions.value = null
        session = null
        mutable.value =
            State(message = "登录已过期，请重新登录")
        viewModelScope.launch { withContext(Dispatchers.IO) { store.clear() } }
    }

    /**
     * showFailure only silences network-type failures; a 401 always logs out.
     */
    private suspend fun refresh(showFailure: Boolean = true) {
        val current = session ?: return
        try {
            val profile = api.profile(current.token)
            // The session may have changed while the profile was loading.
            if (session?.token != current.token)
                return
            // A profile for a different user is thrown as a 401 so the catch below treats it like
            // an expired login.
            if (profile.userId != current.userId)
                throw AccountFailure(401, "账号状态不一致，请重新登录")
            mutable.value =
                mutable.value.copy(
                    nickname = profile.nickname,
                    avatarUrl =
                        safeAvatarUrl(profile.avatarUrl)
                            .orEmpty(),
                )
        } catch (error: CancellationException) {
            // The generic catch below would otherwise swallow coroutine cancellation.
            throw error
        } catch (error: Exception) {
            // A failure for a token that is no longer current must not wipe the newer session.
            if (session?.token != current.token)
                return
            if (error is AccountFailure && error.status == 401) {
                withContext(Dispatchers.IO) { store.clear() }
                session = null
                sessions.value = null
                mutable.value =
                    State(message = "登录已过期，请重新登录")
                return
            }
            // Non-401 failures keep the session. Only a message is added.
            if (showFailure) mutable.value =
                mutable.value.copy(message = "暂时无法验证登录状态，请检查网络")
        }
    }

    fun login(activity: Activity) {
        // The busy check stops two auth flows from running at once.
        if (
            !PrivacyConsent.accepted(activity) ||
                mutable.value.busy
        )
            return
        mutable.value =
            mutable.value.copy(busy = true, message = null)
        viewModelScope.launch {
            try {
                val challenge = api.challenge()
                // A challenge with expiresAt at or before now throws IllegalStateException, and
                // the catch shows its message.
                check(challenge.expiresAt > System.currentTimeMillis()) {
                    "登录请求已过期，请重试"
                }
                val result =
                    withContext(Dispatchers.IO) {
                        // authV2 blocks while the auth UI runs, so it is kept off the main thread.
                        AuthTask(activity)
                            .authV2(
                                challenge.authorizationInfo,
                                true,
                            )
                    }
                val authorizationCode =
                    authorizationCode(result)
                val value =
                    api.login(
                        challenge.challengeId,
                        authorizationCode,
                    )
                // Persisted before the in-memory session is set, so a crash right after this
                // cannot leave a session that exists only in memory.
                withContext(Dispatchers.IO) { store.save(value) }
                session = value
                sessions.value = value
                // A fresh State drops the old nickname and avatar and clears busy. refresh(false)
                // fills the profile in afterwards.
                mutable.value =
                    State(userId = value.userId)
                // Child coroutine: device reporting runs alongside the profile refresh, and its
                // failures are ignored.
                launch {
                    try {
                        api.reportDevice(value.token)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                    }
                }
                refresh(false)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                mutable.value =
                    mutable.value.copy(
                        busy = false,
                        message = if (error is AccountFailure || error is IllegalStateException)
                            error.message
                        else
                            "登录失败，请检查网络后重试",
                    )
            }
        }
    }

    fun closeAccount(activity: Activity) {
        if (
            !PrivacyConsent.accepted(activity) ||
                mutable.value.busy
        )
            return
        val current = session ?: return
        mutable.value =
            mutable.value.copy(busy = true, message = null)
        viewModelScope.launch {
            try {
                val challenge = api.challenge()
                val result =
                    withContext(Dispatchers.IO) {
                        AuthTask(activity)
                            .authV2(
                                challenge.authorizationInfo,
                                true,
                            )
                    }
                val authorizationCode =
                    authorizationCode(result)
                // Local data is touched only after the server confirms the closure. Failures up to
                // here keep the session.
                api.closeAccount(
                    current.token,
                    challenge.challengeId,
                    authorizationCode,
                )
                // Local cleanup runs to completion even if the scope is cancelled.
                withContext(NonCancellable + Dispatchers.IO) {
                    // Any failed step below sets this to false, which picks the warning message
                    // instead of the success one.
                    var cleaned = true
                    try {
                        val directory = File(getApplication<Application>().filesDir, "cloud-projects")
                        directory.mkdirs()
                        File(directory, "${current.userId}.closed").writeText("")
                        listOf("json", "next").forEach { extension ->
                            val file = File(directory, "${current.userId}.$extension")
                            // check throws when a file exists but cannot be deleted. That skips
                            // every later step in this try block, but store.clear below is still
                            // attempted.
                            check(!file.exists() || file.delete())
                        }
                        listOf("json", "next").forEach { extension ->
                            val file = File(getApplication<Application>().filesDir, "cloud-libraries/${current.userId}.$extension")
                            check(!file.exists() || file.delete())
                        }
                        // Calls save with null for this user's entry.
                        PendingPurchaseStore(getApplication()).save(current.userId, null)
                        File(getApplication<Application>().cacheDir, "exports").let { file ->
                            check(!file.exists() || file.deleteRecursively())
                        }
                    } catch (_: Exception) {
                        cleaned = false
                    }
                    try {
                        store.clear()
                    } catch (_: Exception) {
                        cleaned = false
                    }
                    // The session is dropped even if cleanup failed, because the server account is
                    // already closed.
                    session = null
                    sessions.value = null
                    mutable.value =
                        State(
                            message = if (cleaned)
                                "账号已注销，云端项目和资源库已删除"
                            else
                                "账号已注销，请清理应用数据以移除可能残留的本机缓存",
                        )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                mutable.value =
                    mutable.value.copy(
                        busy = false,
                        message = closureFailure(error),
                    )
            }
        }
    }

    fun logout() {
        if (mutable.value.busy) return
        val current =
            session ?: return
        mutable.value =
            mutable.value.copy(busy = true, message = null)
        viewModelScope.launch {
            try {
                // runCatching also catches cancellation, but getOrElse rethrows anything that is
                // not a 401 AccountFailure, so cancellation still reaches the rethrow below. A 401
                // counts as already logged out.
                runCatching { api.logout(current.token) }.getOrElse {
                        error ->
                    if (error !is AccountFailure || error.status != 401) throw error
                }
                withContext(Dispatchers.IO) { store.clear() }
                session = null
                sessions.value = null
                // Resets every field, including busy.
                mutable.value = State()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                mutable.value =
                    mutable.value.copy(
                        busy = false,
                        message = "退出失败，请联网重试",
                    )
            }
        }
    }

    /**
     * busy gates the three actions. message is the text for the user. nickname and avatarUrl stay
     * empty until a refresh succeeds, and a null from safeAvatarUrl also becomes an empty
     * avatarUrl.
     */
    data class State(
        val userId: String? = null,
        val busy: Boolean = false,
        val message: String? = null,
        val nickname: String = "",
        val avatarUrl: String = "",
    )
}
