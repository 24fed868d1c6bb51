package com.belsania.android.results

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun PrintControls(
    labelSize: MutableFloatState,
    colors: MutableState<Boolean>,
    dimensions: MutableState<Boolean>,
    order: MutableState<Boolean>,
    rotated: MutableState<Boolean>,
) {
    // The row scrolls sideways so every control stays reachable on narrow screens, and it sits
    // above the system navigation bar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each press steps the label size by 2, never below 8; from the reset value of 12 it takes
        // two presses to reach the floor.
        TextButton({ labelSize.floatValue = (labelSize.floatValue - 2f).coerceAtLeast(8f) }) { Text("−") }
        // Capped at 28, so eight presses up from 12 reach the ceiling and further presses change
        // nothing.
        TextButton({ labelSize.floatValue = (labelSize.floatValue + 2f).coerceAtMost(28f) }) { Text("+") }
        FilterChip(
            selected = colors.value,
            onClick = { colors.value = !colors.value },
            label = { Text("Kolory") },
        )
        FilterChip(
            selected = dimensions.value,
            onClick = { dimensions.value = !dimensions.value },
            label = { Text("W×H") },
        )
        FilterChip(
            selected = order.value,
            onClick = { order.value = !order.value },
            label = { Text("Partia") },
        )
        // A plain button rather than a chip, so the rotation shows no selected state.
        TextButton({ rotated.value = !rotated.value }) { Text("Obrót") }
        // Restore the default display options
        TextButton({
            colors.value = true
            dimensions.value = true
            order.value = false
            rotated.value = false
            labelSize.floatValue = 12f
        }) { Text("Reset") }
    }
}
