/*
 * Offers a button that ends editing, saves the draft through save under the shared mutex and opens
 * the results page only when saving succeeds. The button is disabled while the project has an
 * active task or its id is in state.busy.
 */
package com.belsania.android.projects

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.belsania.android.data.model.Project
import com.belsania.android.data.model.hasReusableResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

@Composable
internal fun LazyItemScope.SaveButtonItem(
    project: Project,
    state: ProjectUiState,
    endEditing: () -> Unit,
    scope: CoroutineScope,
    saveLock: Mutex,
    draft: MutableState<Project>,
    vm: ProjectViewModel,
    saved: MutableState<Boolean>,
    pageNavigation: NavHostController,
) {
    TextButton(
        onClick = {
            endEditing()
            scope.launch {
                // save runs in the launched coroutine after endEditing has returned on the click,
                // so a false result leaves the page as it is.
                if (save(saveLock, vm, draft, saved)) {
                    // launchSingleTop keeps repeated successful saves from stacking a second
                    // results page.
                    pageNavigation.navigate("results") { launchSingleTop = true }
                }
            }
        },
        enabled = project.activeTask == null && project.id !in state.busy,
    ) {
        // The draft is checked together with the stored project's last result.
        Text(if (hasReusableResult(draft.value.copy(result = project.result))) "查看结果" else "查看历史结果")
    }
}
