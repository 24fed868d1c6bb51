/*
 * Draws the signed-in account row as a single clickable list item whose tap raises a caller-owned
 * flag. The display name is clipped to one line with an ellipsis, and the avatar is read from
 * observed state, so it updates when the image arrives.
 */
package com.belsania.android.account

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.style.TextOverflow

/**
 * Card content shown while signed in: a clickable row with avatar and display name
 * that opens the profile when tapped.
 */
@Composable
internal fun ColumnScope.AccountScreenProfileContent(
    profile: MutableState<Boolean>,
    displayName: String,
    avatar: State<ImageBitmap?>,
    supportingContent: @Composable () -> Unit,
    trailingContent: @Composable () -> Unit,
) {
    // The tap only sets the flag to true. Setting it back to false is left to whoever reads it, so
    // repeated taps while it is already true change nothing.
    val modifier = Modifier.clickable { profile.value = true }
    // The avatar state is read inside the leading slot, so a new bitmap redraws that slot instead
    // of requiring the caller to pass a new value.
    ListItem(
        headlineContent = {
            Text(
                text = displayName,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        },
        modifier = modifier,
        supportingContent = supportingContent,
        leadingContent = {
            AccountAvatar(avatar.value)
        },
        trailingContent = trailingContent,
    )
}
