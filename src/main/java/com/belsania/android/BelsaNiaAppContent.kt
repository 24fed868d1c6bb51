/*
 * Builds the app's top-level screen from state and view models supplied by the caller. Boolean
 * MutableState flags decide whether the membership and account overlays show, and a non-null
 * conflict in the project state raises a dialog. A Scaffold hosts navigation between a home route
 * and a per-project editor route. Callbacks either reset those flags or call view-model methods,
 * so visibility always comes from the caller's state.
 */
package com.belsania.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.belsania.android.account.AccountScreen
import com.belsania.android.account.AccountSession
import com.belsania.android.account.AccountViewModel
import com.belsania.android.billing.BillingViewModel
import com.belsania.android.billing.MembershipScreen
import com.belsania.android.library.LibraryViewModel
import com.belsania.android.projects.ProjectEditor
import com.belsania.android.projects.ProjectUiState
import com.belsania.android.projects.ProjectViewModel
import com.belsania.android.ui.components.SlideNavigation
import com.belsania.android.updates.UpdateState
import com.belsania.android.updates.UpdateViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
internal fun BelsaNiaAppContent(
    account: AccountViewModel,
    membership: MutableState<Boolean>,
    login: MutableState<Boolean>,
    snack: SnackbarHostState,
    settings: MutableState<Boolean>,
    projectState: State<ProjectUiState>,
    libraries: LibraryViewModel,
    vm: ProjectViewModel,
    navigation: NavHostController,
    atHome: Boolean,
    updateState: State<UpdateState>,
    updates: UpdateViewModel,
    session: State<AccountSession?>,
    billingState: State<BillingViewModel.State>,
    scope: CoroutineScope,
    billing: BillingViewModel,
) {
    // Each overlay closes by setting its own flag to false; the two checks are independent, so
    // both overlays can show at once.
    if (membership.value) MembershipScreen(account) { membership.value = false }
    if (login.value) AccountScreen({ login.value = false }, account)
    // The dialog stays up as long as conflict is non-null, and both an outside tap and the cancel
    // button call dismissConflict, so clearing conflict is left to the view model.
    projectState.value.conflict?.let {
        AlertDialog(
            onDismissRequest = vm::dismissConflict,
            confirmButton = {
                Row {
                    ConflictKeepButton(vm, navigation)
                    TextButton(onClick = { vm.chooseConflict(navigation) }) {
                        Text("以地图覆盖本地")
                    }
                }
            },
            dismissButton = { TextButton(onClick = vm::dismissConflict) { Text("取消导入") } },
            title = { Text("BelsaNia 中发现同名工程") },
            text = { Text("该工程的 BelsaNia 中已存在版本；你可选择用地图覆盖本地、同时保留，或放弃导入。") },
        )
    }
    // The window insets are zeroed here, so only the Scaffold's own padding is applied to the
    // navigation content; whether a snackbar shows is passed to SnackbarUnlessHome along with
    // atHome.
    Scaffold(
        snackbarHost = {
            SnackbarUnlessHome(atHome, snack)
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        SlideNavigation(navigation, "home", Modifier.padding(padding)) {
        composable("home") {
            // HomeScaffold returns a composable lambda, which is called at once with this route's
            // animation scope and back-stack entry.
            HomeScaffold(
                account, updates, scope, session, libraries, vm, login, billing,
                navigation, settings, projectState, snack, billingState, membership, updateState, atHome,
            )(this, it)
        }
        composable("project/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) { entry ->
            val projectId = entry.arguments?.getString("id")
            // The lookup runs against the current project list on every recomposition, so an id
            // that is missing or no longer in the list falls to the else branch.
            val project = projectState.value.projects.firstOrNull { it.id == projectId }
            if (project != null) {
                // On exit the editor navigates to home, popping up to and including the existing
                // home entry with launchSingleTop, so the back stack ends with one home entry;
                // Main.immediate runs the navigation without a dispatch when already on the main
                // thread.
                ProjectEditor(
                    project,
                    vm,
                    projectState.value,
                    LibraryDefaults(libraries),
                ) { scope.launch(Dispatchers.Main.immediate) { navigation.navigate("home") { popUpTo("home") { inclusive = true }; launchSingleTop = true } } }
            } else {
                // Unknown project id: only offer a way back.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    TextButton(onClick = { navigation.popBackStack() }) { Text("返回") }
                }
            }
        }
        }
    }
}
