/*
 * Keeps Activity-scoped cloud library state. The session flow of an AccountViewModel drives a
 * CloudLibraryRepository, and each change of session resets State and reloads the cache. The
 * refresh, refreshDefaults and save calls mark a kind busy, call the repository, and then publish
 * results only if the session token captured at the start is still current. This stops a previous
 * account's results from landing in the new state. Failures are mapped to one user-facing message
 * through failure.
 */
package com.belsania.android.library

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belsania.android.account.AccountApi
import com.belsania.android.account.AccountFailure
import com.belsania.android.account.AccountViewModel
import com.belsania.android.data.cloud.CloudLibrariesApi
import com.belsania.android.data.cloud.CloudLibraryRepository
import com.belsania.android.data.cloud.LibraryConflict
import com.belsania.android.data.cloud.LibraryDocument
import com.belsania.android.settings.ProjectDefaults
import com.belsania.android.settings.projectDefaults
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray

/** 取外层 Activity（资源库以 Activity 为作用域） */
private fun Context.libraryActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.libraryActivity()
    else -> null
}

/**
 * 资源库 ViewModel：以 Activity 为作用域，整个资源库共享同一实例，
 * 账户 ViewModel 同样取自该 Activity。
 */
@Composable
fun libraryModel(): LibraryViewModel {
    // Unwraps ContextWrapper base contexts until an Activity is found. A composable hosted without
    // an Activity fails here with IllegalStateException.
    val activity = LocalContext.current.libraryActivity()
        ?: error("资源库需要 Activity")
    // The cast is unchecked, so a host Activity that is not a ViewModelStoreOwner throws
    // ClassCastException.
    val owner = activity as ViewModelStoreOwner
    val extras = if (owner is HasDefaultViewModelProviderFactory) {
        owner.defaultViewModelCreationExtras
    } else {
        CreationExtras.Empty
    }

    // The account model comes from the same owner, so the library and the account screens share
    // one session source.
    val accountModel = viewModel<AccountViewModel>(viewModelStoreOwner = owner, extras = extras)
    // The factory is only used when the Activity's store has no LibraryViewModel yet. Later calls
    // get the stored instance whatever factory is passed.
    val factory = remember(accountModel) {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                LibraryViewModel(activity.application, accountModel) as T
        }
    }
    return viewModel<LibraryViewModel>(
        viewModelStoreOwner = owner,
        factory = factory,
        extras = extras,
    )
}

class LibraryViewModel(
    application: Application,
    private val account: AccountViewModel,
    api: CloudLibrariesApi = CloudLibrariesApi(AccountApi("https://api.cloud-library.example")),
) : ViewModel() {
    /**
     * documents and busy/online are keyed by kind strings, for example "project-defaults". online
     * holds the kinds refreshed successfully for the current session. A non-null message opens
     * LibrarySyncFailure.
     */
    data class State(
        val owner: String? = null,
        val documents: Map<String, LibraryDocument> = emptyMap(),
        val busy: Set<String> = emptySet(),
        val online: Set<String> = emptySet(),
        val message: String? = null,
    )

    /**
     * The session is read through a lambda, so the repository always sees the current account
     * rather than the one at construction.
     */
    private val repository = CloudLibraryRepository(
        api = api,
        directory = File(application.filesDir, "cloud-libraries"),
        session = { account.sessionState.value },
        expired = account::invalidate,
    )
    private val mutable = MutableStateFlow(State())
    val state: StateFlow<State> = mutable.asStateFlow()

    init {
        viewModelScope.launch {
            // After an account switch, the repository can still emit the previous user's
            // documents. They are dropped unless both the repository owner and the owner in State
            // match the signed-in user.
            repository.documents.collect { documents ->
                // Only publish documents that belong to the signed-in account shown in the state.
                if (repository.currentOwner == account.sessionState.value?.userId &&
                    state.value.owner == repository.currentOwner
                ) mutable.update { it.copy(documents = documents) }
            }
        }
        viewModelScope.launch {
            // collectLatest cancels a cache load still running for the previous session. Replacing
            // State wholesale drops busy, online and message, so every kind must be refreshed
            // again before it can be saved.
            account.sessionState.collectLatest { session ->
                mutable.value = State(owner = session?.userId)
                repository.clearVisible()
                session ?: return@collectLatest
                try {
                    repository.cached()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    mutable.update {
                        it.copy(message = "资源库缓存读取失败，请联网重新同步；不要清除应用数据")
                    }
                }
            }
        }
    }
    /**
     * Throws AccountFailure 401 when signed out, and IllegalStateException when State still
     * belongs to another user or no "project-defaults" document has been loaded.
     */
    fun defaults(): ProjectDefaults {
        val session = account.sessionState.value ?: throw AccountFailure(401, "请先登录")
        check(state.value.owner == session.userId) { "账号已切换，请重新同步默认项目选项" }
        return state.value.documents["project-defaults"]?.let(::projectDefaults)
            ?: error("请先同步默认项目选项")
    }
    suspend fun refreshDefaults(): ProjectDefaults {
        val session = account.sessionState.value ?: throw AccountFailure(401, "请先登录")
        // Unlike refresh, a concurrent call fails loudly instead of returning silently, because
        // callers wait for a result.
        check("project-defaults" !in state.value.busy) { "默认项目选项正在同步，请稍后重试" }
        mutable.update { it.copy(busy = it.busy + "project-defaults") }
        try {
            repository.refresh("project-defaults")
            // The cached documents are published directly, so defaults() sees them without waiting
            // for the documents collector.
            val documents = repository.cached()
            // An IllegalStateException thrown here is caught below. If the token is unchanged but
            // the owner differs, it still becomes a failure message.
            check(account.sessionState.value?.token == session.token &&
                state.value.owner == session.userId) { "账号已切换，请重试" }
            mutable.update {
                it.copy(
                    documents = documents,
                    online = it.online + "project-defaults",
                )
            }
            return defaults()
        } catch (error: Exception) {
            // If the session changed meanwhile, the error is rethrown without touching the new
            // account's state.
            if (account.sessionState.value?.token == session.token) {
                failure("project-defaults", error)
            }
            throw error
        } finally {
            // Results for a session that has since changed must not touch the new state.
            if (account.sessionState.value?.token == session.token) {
                mutable.update { it.copy(busy = it.busy - "project-defaults") }
            }
        }
    }
    fun dismissMessage() = mutable.update { it.copy(message = null) }
    /**
     * Rethrows cancellation before any state change, so a cancelled call never shows an error.
     */
    private fun failure(category: String, error: Exception) {
        if (error is CancellationException) throw error
        mutable.update {
            it.copy(
                online = if (error is LibraryConflict) it.online + category else it.online - category,
                message = when {
                    error is LibraryConflict && category == "project-defaults" ->
                        "默认项目选项已在其他设备修改，已刷新；请核对后重试，当前编辑内容未丢失"
                    error is LibraryConflict -> error.message
                    error is AccountFailure && error.status == 413 -> "资源库过大，暂时无法保存到云端"
                    else -> "${if (category == "project-defaults") "默认项目选项" else "资源库"}同步失败，已同步的本机缓存仍可查看。${error.message ?: ""}"
                },
            )
        }
    }
    fun refresh(kind: String) {
        val session = account.sessionState.value ?: return
        // Returns silently when signed out or already busy. busy is set before launching, so a
        // second call made right away is ignored.
        if (kind in state.value.busy) return
        mutable.update { it.copy(busy = it.busy + kind) }
        viewModelScope.launch {
            try {
                repository.refresh(kind)
                if (account.sessionState.value?.token == session.token) {
                    mutable.update { it.copy(online = it.online + kind) }
                }
            } catch (error: Exception) {
                // On a stale session, errors other than cancellation are swallowed.
                if (account.sessionState.value?.token == session.token) failure(kind, error)
                else if (error is CancellationException) throw error
            } finally {
                if (account.sessionState.value?.token == session.token) {
                    mutable.update { it.copy(busy = it.busy - kind) }
                }
            }
        }
    }
    /**
     * expectedOwner defaults to the owner in State at call time, and it is also passed to the
     * repository. Returns false when signed out, owner mismatched, not ready, session switched, or
     * on failure.
     */
    suspend fun save(
        kind: String, revision: Long, items: JsonArray,
        expectedOwner: String? = state.value.owner,
    ): Boolean {
        val session = account.sessionState.value ?: return false
        if (session.userId != expectedOwner) return false
        if (kind !in state.value.online || kind in state.value.busy) {
            mutable.update { it.copy(message = "请先完成资源库同步后再保存") }
            return false
        }
        mutable.update { it.copy(busy = it.busy + kind) }
        try {
            repository.save(kind, revision, items, expectedOwner)
            // Returns false if the account changed during the save, even though repository.save
            // returned normally.
            if (account.sessionState.value?.token != session.token) return false
            mutable.update { it.copy(documents = repository.documents.value) }
            return true
        } catch (error: Exception) {
            if (account.sessionState.value?.token == session.token) {
                // Republishes the repository's documents before reporting the failure, so the list
                // reflects whatever the repository now holds.
                mutable.update { it.copy(documents = repository.documents.value) }
                failure(kind, error)
            }
            else if (error is CancellationException) throw error
            return false
        } finally {
            if (account.sessionState.value?.token == session.token) {
                mutable.update { it.copy(busy = it.busy - kind) }
            }
        }
    }
}
