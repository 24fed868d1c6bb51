/*
 * Makes a dialog's system bars transparent and picks bar icon contrast from the theme surface
 * color, reapplying after every successful composition.
 */
package com.belsania.android.ui.components

import android.graphics.Color
import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

@Composable
fun DialogSystemBars() {
    val view = LocalView.current
    val luminance = MaterialTheme.colorScheme.surface.luminance()
    SideEffect {
        // Outside a dialog window, the parent is not a DialogWindowProvider, so nothing changes.
        val window = (view.parent as? DialogWindowProvider)?.window ?: return@SideEffect
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
        }
        val controller = WindowCompat.getInsetsController(window, view)
        // A surface luminance above 0.5, such as white at 1.0, requests light-appearance bars with
        // dark icons.
        controller.isAppearanceLightStatusBars = luminance > 0.5f
        controller.isAppearanceLightNavigationBars = luminance > 0.5f
    }
}
