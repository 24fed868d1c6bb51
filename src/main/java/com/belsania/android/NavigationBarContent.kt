/*
 * Draws a two-item bottom navigation bar that switches between the projects view and settings by
 * writing one shared boolean. The caller owns that MutableState and passes it in, so the bar and
 * whatever reads the flag stay in step. The settings icon carries a badge whenever the update
 * state reports an available version.
 */
package com.belsania.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.belsania.android.updates.UpdateState

@Composable
internal fun NavigationBarContent(
    settings: MutableState<Boolean>,
    updateState: State<UpdateState>,
) {
    NavigationBar {
        // Projects is selected whenever the flag is false, so exactly one of the two items is
        // selected at a time.
        NavigationBarItem(
            selected = !settings.value,
            onClick = { settings.value = false },
            icon = { Icon(Icons.Default.Folder, contentDescription = "项目") },
            label = { Text("项目") },
        )
        NavigationBarItem(
            selected = settings.value,
            onClick = { settings.value = true },
            icon = {
                BadgedBox(
                    badge = {
                        if (updateState.value.available != null)
                            Badge(modifier = Modifier.semantics {
                                // The badge has no text, so this description lets screen readers
                                // announce the update.
                                contentDescription = "有新版本"
                            })
                    },
                ) { Icon(Icons.Default.Settings, contentDescription = "设置") }
            },
            label = { Text("设置") },
        )
    }
}
