/*
 * Builds a Material 3 color scheme picked by a dark-mode flag, which defaults to the system
 * setting, and wraps the content in MaterialTheme with that scheme and default Typography. Outside
 * layout previews, it also makes the status and navigation bar icons match the chosen mode after
 * each composition.
 */
package com.belsania.android.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * This color belongs to neither scheme, so it stays the same in light and dark mode.
 */
val InputOptionGreen = Color(0xFF498C4C)

@Composable
fun BelsaNiaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Only the listed roles are set; every other role keeps the Material 3 default for the active
    // mode.
    val colors: ColorScheme = if (darkTheme) {
        darkColorScheme(
            primary = Color(0xFF67CFFF),
            onPrimary = Color(0xFF00344D),
            primaryContainer = Color(0xFF263238),
            onPrimaryContainer = Color.White,
            secondary = Color(0xFF90A4AE),
            onSecondary = Color(0xFF17252C),
            secondaryContainer = Color(0xFF304754),
            onSecondaryContainer = Color(0xFFDCEBFF),
            background = Color(0xFF121216),
            surface = Color(0xFF1C1C20),
            surfaceContainer = Color(0xFF242428),
            surfaceContainerHigh = Color(0xFF2C2C30),
            surfaceContainerHighest = Color(0xFF323236),
            surfaceContainerLow = Color(0xFF1C1C20),
        )
    } else {
        // Unlike the dark branch, this branch sets outlineVariant, so in dark mode that role falls
        // back to the library default.
        lightColorScheme(
            primary = Color(0xFF0098DB),
            onPrimary = Color.White,
            primaryContainer = Color(0xFF263238),
            onPrimaryContainer = Color.White,
            secondary = Color(0xFF90A4AE),
            onSecondary = Color.White,
            secondaryContainer = Color(0xFFDCEBFF),
            onSecondaryContainer = Color(0xFF00344D),
            background = Color(0xFFF2F2F7),
            surface = Color.White,
            outlineVariant = Color(0xFFE3E4E8),
            surfaceContainer = Color(0xFFF2F2F7),
            surfaceContainerHigh = Color.White,
            surfaceContainerHighest = Color.White,
            surfaceContainerLow = Color.White,
        )
    }
    val view = LocalView.current
    // Previews run in edit mode with no real Activity window, so the bar styling is skipped there.
    if (!view.isInEditMode) {
        SideEffect {
            // The safe cast fails when the context is not itself an Activity, and then the bars
            // are left untouched.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            WindowCompat.getInsetsController(window, view).apply {
                // Light bar appearance draws dark icons, so the light theme gets dark icons and
                // the dark theme gets light ones.
                isAppearanceLightStatusBars = !darkTheme
                isAppearanceLightNavigationBars = !darkTheme
            }
        }
    }
    MaterialTheme(colorScheme = colors, typography = Typography(), content = content)
}
