/*
 * Shows a layout group's count as a bold, title-size label with a leading multiplication sign,
 * such as "× 3 张" for a count of 3, padded 12 dp horizontally and 8 dp vertically.
 */
package com.belsania.android.results

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.belsania.android.data.model.LayoutGroup

@Composable
internal fun GroupCountText(group: LayoutGroup) = Text("× ${group.count} 张", Modifier.padding(horizontal = 12.dp, vertical = 8.dp), style = MaterialTheme.typography.titleLarge,
    fontWeight = FontWeight.Bold
)
