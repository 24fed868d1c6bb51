/*
 * Hosts a full-screen dialog whose content slides in and out through a navigation graph instead of
 * a window animation. SlideNavigation wraps NavHost so pushes slide left and pops slide right.
 * NavigationPageWindow starts on an empty "closed" destination and pushes "page" once composed, so
 * the content slides in. Closing pops "page" and stores an action, which an effect runs only after
 * "page" leaves the visible entries.
 */
package com.belsania.android.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

@Composable
fun SlideNavigation(
    controller: NavHostController,
    start: String,
    modifier: Modifier = Modifier,
    pages: NavGraphBuilder.() -> Unit,
) {
    // Pops slide the opposite way to pushes, so a popped page leaves toward the side it came in
    // from.
    NavHost(
        navController = controller,
        startDestination = start,
        modifier = modifier,
        enterTransition = {
            slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left)
        },
        exitTransition = {
            slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Left)
        },
        popEnterTransition = {
            slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Right)
        },
        popExitTransition = {
            slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right)
        },
        builder = pages,
    )
}

@Composable
fun NavigationPageWindow(
    onDismiss: () -> Unit,
    content: @Composable (close: () -> Unit, finish: (() -> Unit) -> Unit) -> Unit,
) {
    val controller = rememberNavController()
    // Read through state so close calls the latest onDismiss passed in.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    val pending = remember { mutableStateOf<(() -> Unit)?>(null) }
    val closing = remember { mutableStateOf(false) }
    // If popBackStack returns false because nothing can be popped, the action runs at once instead
    // of after the slide-out.
    fun finish(action: () -> Unit) {
        // A second close or finish while one is in flight is ignored.
        if (closing.value) return
        closing.value = true
        pending.value = action
        if (!controller.popBackStack()) {
            pending.value = null
            action()
        }
    }
    val close = {
        finish {
            currentOnDismiss()
        }
    }
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        DialogSystemBars()
        val view = LocalView.current
        SideEffect {
            (view.parent as? DialogWindowProvider)?.window?.run {
                // Turning off the dialog's own window animation and dimming leaves the slide as
                // the only visible transition.
                setWindowAnimations(0)
                setDimAmount(0f)
            }
        }
        SlideNavigation(
            controller = controller,
            start = "closed",
            modifier = Modifier.fillMaxSize(),
            pages = {
                composable("closed") {}
                composable("page") {
                    // System back goes through close, so it slides out before onDismiss runs.
                    BackHandler(onBack = close)
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.background,
                    ) {
                        // Content can call finish to run its own action after the slide-out
                        // instead of onDismiss.
                        content(close) { action -> finish(action) }
                    }
                }
            },
        )
        LaunchedEffect(Unit) {
            // launchSingleTop stops a second "page" entry being stacked if "page" is already on
            // top.
            controller.navigate("page") {
                launchSingleTop = true
            }
        }
        LaunchedEffect(closing.value) {
            if (!closing.value) return@LaunchedEffect
            // Once the page has left the visible entries, run the pending action and reopen the page.
            controller.visibleEntries.collect { entries ->
                if (entries.any { it.destination.route == "page" }) return@collect
                // Cleared before running so a later emission of visibleEntries cannot run the same
                // action twice.
                val action = pending.value ?: return@collect
                pending.value = null
                action()
                // Waits one frame after the action before clearing closing and pushing "page"
                // again.
                withFrameNanos {}
                closing.value = false
                controller.navigate("page") {
                    launchSingleTop = true
                }
            }
        }
    }
}
