/*
 * Renders a back-arrow button whose click calls onBack directly.
 */
package com.belsania.android.results

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Back navigation icon of the results top bar. */
@Composable
internal fun ResultsScreenNavIcon(onBack: () -> Unit) {
    // AutoMirrored flips the arrow in right-to-left layouts, and "Back" serves as its
    // accessibility description.
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
}
