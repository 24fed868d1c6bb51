/*
 * Root composable that turns the project, account, billing and update view models' flows into
 * Compose state and runs the side effects around them. Those effects refresh billing and library
 * defaults, raise the sign-in and membership prompts, show snackbar messages, track foreground
 * state and network changes, and return to "home" on sign-out. Keys on the session, project
 * results and current route decide when each effect runs again. The state holders, flags and
 * models then go to BelsaNiaAppContent inside the app theme.
 */
package com.belsania.android

import android.net.ConnectivityManager
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.belsania.android.account.AccountViewModel
import com.belsania.android.billing.BillingViewModel
import com.belsania.android.billing.billingModel
import com.belsania.android.library.libraryModel
import com.belsania.android.projects.ProjectViewModel
import com.belsania.android.ui.theme.BelsaNiaTheme
import com.belsania.android.updates.UpdateViewModel

@Composable
fun BelsaNiaApp(
    vm: ProjectViewModel,
    accountModel: AccountViewModel = viewModel(),
    billing: BillingViewModel = billingModel(accountModel),
    updateModel: UpdateViewModel = viewModel(),
) {
    // The State holder itself, not only its delegated value, is passed on to BelsaNiaAppContent.
    val updateHolder = updateModel.state.collectAsStateWithLifecycle()
    val update by updateHolder
    // The Unit key makes the update check run once when this enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { updateModel.check() }
    val librarySync = libraryModel()
    val context = LocalContext.current
    val sessionHolder = accountModel.sessionState.collectAsStateWithLifecycle()
    val session by sessionHolder
    // rememberSaveable keeps these prompt flags across configuration changes; the MutableState
    // objects are handed down so child screens can set them.
    val unlockSignInState = rememberSaveable { mutableStateOf(false) }
    val unlockMemberState = rememberSaveable { mutableStateOf(false) }
    var unlockSignIn by unlockSignInState
    var unlockMember by unlockMemberState
    val stateHolder = vm.state.collectAsStateWithLifecycle()
    val state by stateHolder
    val billingState = billing.state.collectAsStateWithLifecycle()
    // Refresh billing whenever the busy set or any project's result changes.
    LaunchedEffect(state.busy, state.projects.map { it.result?.taskId }) {
        if (session != null) billing.refresh()
    }
    val navController = rememberNavController()
    val scope = rememberCoroutineScope()
    val currentEntry by navController.currentBackStackEntryAsState()
    // A null route, before the back stack has an entry, counts as home.
    val atHome = currentEntry?.destination?.route.let { it == null || it == "home" }
    // Runs again on returning home or when the token changes, so signing in while at home triggers
    // a billing refresh.
    LaunchedEffect(atHome, session?.token) {
        if (atHome && session != null) billing.refresh()
    }
    // true shows the Settings tab, false the project list.
    val settingsTab = rememberSaveable { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    LaunchedEffect(session?.userId) {
        // Sign-out pops back to "home" and keeps it (inclusive false); sign-in closes the sign-in
        // prompt.
        if (session == null) navController.popBackStack("home", false) else unlockSignIn = false
    }
    LaunchedEffect(state.membershipRequired) {
        if (state.membershipRequired) {
            // The one-shot flag from the view model becomes the saveable local flag, then is
            // cleared so this effect does not fire again for it.
            unlockMember = true
            vm.dismissMembership()
        }
    }
    DisposableEffect(Unit) {
        // checkNotNull throws IllegalStateException if the system service is unavailable.
        val connectivity = checkNotNull(context.getSystemService(ConnectivityManager::class.java))
        val callback = ProjectNetworkCallback(vm)
        connectivity.registerDefaultNetworkCallback(callback)
        // The returned DisposableEffectResult is disposed when BelsaNiaApp leaves composition.
        NetworkCallbackDisposable(connectivity, callback)
    }
    // On resume, mark the app as in the foreground and refresh billing and library defaults.
    LifecycleResumeEffect(session?.token) {
        vm.setForeground(true)
        billing.refresh()
        if (session != null) librarySync.refresh("project-defaults")
        // Pausing or disposing undoes the setForeground(true) above.
        onPauseOrDispose { vm.setForeground(false) }
    }
    LaunchedEffect(state.message) {
        state.message?.let {
            // showSnackbar suspends until the snackbar is dismissed, so the message is cleared
            // only afterwards; a new message restarts this effect and cancels the current
            // snackbar.
            snackbar.showSnackbar(it)
            vm.dismissMessage()
        }
    }
    BelsaNiaTheme {
        // Arguments are positional, so their order must match BelsaNiaAppContent's parameter
        // order.
        BelsaNiaAppContent(
            accountModel,
            unlockMemberState,
            unlockSignInState,
            snackbar,
            settingsTab,
            stateHolder,
            librarySync,
            vm,
            navController,
            atHome,
            updateHolder,
            updateModel,
            sessionHolder,
            billingState,
            scope,
            billing,
        )
    }
}
