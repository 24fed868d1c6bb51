/*
 * Resets project state whenever the session changes, then reloads only when a session exists.
 */
package com.belsania.android.projects

import com.belsania.android.account.AccountSession
import com.belsania.android.data.cloud.CloudProjectRepository

internal suspend fun ProjectViewModel.onSessionChanged(session: AccountSession?) {
    mutable.value = ProjectUiState(loading = false)
    (repository as? CloudProjectRepository)?.clearVisible()
    if (session != null) refreshNow()
}
