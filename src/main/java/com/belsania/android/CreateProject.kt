/*
 * Creates a project from freshly loaded library defaults for the signed-in user, reporting any
 * failure in a snackbar.
 */
package com.belsania.android

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import com.belsania.android.account.AccountSession
import com.belsania.android.account.AccountViewModel
import com.belsania.android.library.LibraryViewModel
import com.belsania.android.projects.ProjectViewModel
import java.util.concurrent.CancellationException

internal suspend fun createProject(
    libraries: LibraryViewModel,
    account: AccountViewModel,
    vm: ProjectViewModel,
    name: String,
    snack: SnackbarHostState,
    sessionState: State<AccountSession?>,
) {
    // Captured before suspending so its token can be compared afterwards; without a session,
    // nothing happens.
    val session = sessionState.value ?: return
    try {
        val defaults = libraries.refreshDefaults()
        // Abort if the signed-in account changed while the defaults were loading.
        check(account.sessionState.value?.token == session.token) { "账号已切换，请重试" }
        vm.create(name, defaults, session.userId)
    } catch (cancelled: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of surfacing as an error message.
        throw cancelled
    } catch (error: Exception) {
        // Also shows the session-check message.
        snack.showSnackbar("新建项目失败：${error.message}")
    }
}
