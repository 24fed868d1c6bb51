/*
 * Renders the home destination as a Scaffold whose body switches between the settings screen and
 * the project list, driven by the shared settingsState flag. View models, navigation, a coroutine
 * scope and observable states all come in through the constructor. invoke reads those states
 * during composition, so the screen recomposes when they change. Project callbacks are memoized
 * with remember and passed positionally to ProjectList.
 */
package com.belsania.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.belsania.android.account.AccountSession
import com.belsania.android.account.AccountViewModel
import com.belsania.android.billing.BillingViewModel
import com.belsania.android.library.LibraryViewModel
import com.belsania.android.projects.ProjectList
import com.belsania.android.projects.ProjectUiState
import com.belsania.android.projects.ProjectViewModel
import com.belsania.android.settings.SettingsScreen
import com.belsania.android.updates.UpdateState
import com.belsania.android.updates.UpdateViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The home destination: a Scaffold whose content shows either the Settings screen or the
 *  project list. The project list is empty while signed out. */
internal class HomeScaffold(
    private val account: AccountViewModel,
    private val updates: UpdateViewModel,
    private val navigationScope: CoroutineScope,
    private val session: State<AccountSession?>,
    private val libraries: LibraryViewModel,
    private val vm: ProjectViewModel,
    private val loginState: MutableState<Boolean>,
    private val billing: BillingViewModel,
    private val navigation: NavHostController,
    private val settingsState: MutableState<Boolean>,
    private val projectState: State<ProjectUiState>,
    private val snack: SnackbarHostState,
    private val billingState: State<BillingViewModel.State>,
    private val membership: MutableState<Boolean>,
    private val updateState: State<UpdateState>,
    private val atHome: Boolean,
) {
    /**
     * The invoke operator lets an instance stand in for a composable destination lambda that takes
     * an AnimatedContentScope and a NavBackStackEntry; neither argument is read.
     */
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
    ) {
        // This Scaffold applies no window insets to its content.
        val noNavSuiteInsets = WindowInsets(0, 0, 0, 0)
        // Because contentWindowInsets is zero, the padding given to the content covers only the
        // Scaffold's bars and not the system bars; the Surface applies it so content is not drawn
        // under the bottom bar.
        Scaffold(
            bottomBar = { NavigationBarContent(settingsState, updateState) },
            snackbarHost = { SnackbarWhenHome(atHome, snack) },
            contentWindowInsets = noNavSuiteInsets,
        ) { padding ->
            Surface(
                Modifier.fillMaxSize().padding(padding),
                color = MaterialTheme.colorScheme.background,
            ) {
                // onOpenSettings below only ever sets this flag to true; nothing in this method
                // sets it back to false.
                if (settingsState.value) {
                    SettingsScreen(account, updates)
                } else {
                    val projects =
                        if (session.value == null) {
                            // When signed out, the list is empty even if projectState still holds
                            // projects; a state holding three projects still yields zero rows.
                            emptyList()
                        } else {
                            projectState.value.projects
                        }
                    // The keys are the captured objects, so the lambda is rebuilt only when one of
                    // them is replaced. session is the State holder, so a sign-in change does not
                    // rebuild it, and createProject still receives the live holder.
                    val onCreate: (String) -> Unit =
                        remember(navigationScope, session, libraries, account, vm) {
                            { name: String ->
                                navigationScope.launch {
                                    // Each create runs as a new coroutine in navigationScope, so
                                    // its lifetime follows that scope rather than this
                                    // composition.
                                    createProject(libraries, account, vm, name, snack, session)
                                }
                            }
                        }
                    // These handlers capture only vm, so their identity stays stable across
                    // recompositions until vm is replaced.
                    val onDelete = remember(vm) { projectDeleter(vm) }
                    val onDeleteMany = remember(vm) { projectBatchDeleter(vm) }
                    val onRename = remember(vm) { projectRenamer(vm) }
                    val onDuplicate = remember(vm) { projectDuplicator(vm) }
                    val busy = projectState.value.busy
                    val onOpenSettings = remember(settingsState) { { settingsState.value = true } }
                    val refreshing = projectState.value.refreshing
                    val onRefresh =
                        if (session.value != null) {
                            remember(vm, billing) {
                                {
                                    vm.refresh()
                                    billing.refresh()
                                }
                            }
                        } else {
                            null
                        }
                    val topContent: @Composable () -> Unit = {
                        UpgradeButton(session, billingState, membership)
                    }
                    val onOpen =
                        remember(vm, navigation) {
                            { id: String ->
                                vm.open(id) {
                                    // vm.open receives this callback and decides when it runs. The
                                    // route embeds the id, so id "a1" gives "project/a1", and
                                    // launchSingleTop avoids pushing a second copy when that route
                                    // is already on top.
                                    navigation.navigate("project/$id") { launchSingleTop = true }
                                }
                            }
                        }
                    // Arguments are positional and several share a type (two-String lambdas), so
                    // this order must match ProjectList's parameters.
                    ProjectList(
                        projects,
                        onCreate,
                        onDelete,
                        onDeleteMany,
                        busy,
                        onRename,
                        onDuplicate,
                        projectState.value.loading,
                        onOpenSettings,
                        refreshing,
                        onRefresh,
                        topContent,
                        onOpen,
                    )
                }
            }
        }
    }
}
