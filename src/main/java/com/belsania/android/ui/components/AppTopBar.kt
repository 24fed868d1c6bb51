/*
 * Wraps a Material 3 top app bar in a shadowed surface and passes title, navigation icon and
 * actions straight through.
 */
package com.belsania.android.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Surface
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar(
    title: @Composable () -> Unit,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
) {
    // A zIndex of 1 draws the 2 dp shadow over siblings placed after the bar in the same parent.
    Surface(
        modifier = Modifier.zIndex(1f),
        shadowElevation = 2.dp,
    ) {
        TopAppBar(
            title = title,
            navigationIcon = navigationIcon,
            actions = actions,
        )
    }
}
