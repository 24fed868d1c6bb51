/*
 * Draws one saved mosaic layout as a tappable canvas whose height follows the display's aspect
 * ratio. The caller owns the state holders for the display toggles. This item only reads the
 * rotation, label size, colour, dimension and order flags. Its only write is storing its index
 * into detail on tap.
 */
package com.belsania.android.results

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

import com.belsania.android.data.model.Mosaic
import com.belsania.android.data.model.SavedResult

@Composable
internal fun MosaicItem(displayWidth: Double, displayHeight: Double, mosaic: Mosaic, result: SavedResult, index: Int, detail: MutableState<Int?>,
    edgeColors: Map<String, Int>, rotated: MutableState<Boolean>, labelSize: MutableFloatState, colors: MutableState<Boolean>,
    dimensions: MutableState<Boolean>, order: MutableState<Boolean>
) = BoxWithConstraints {
    // Canvas height follows the display aspect ratio, clamped to 160..480 dp
    val height = if (displayWidth > 0.0) (maxWidth * (displayHeight / displayWidth).toFloat()).coerceIn(160.dp, 480.dp) else 160.dp
    // Height example: with a display of 2440×1220 and a maxWidth of 360 dp, the canvas is 180 dp
    // tall. At a 2:1 height ratio it would be 720 dp, so it is clamped to 480 dp.
    MosaicCanvas(
        mosaic, rotated.value, labelSize.floatValue, colors.value,
        dimensions.value, order.value, Modifier.fillMaxWidth().height(height)
            .semantics {
                // The index is zero-based, so the announced number is index + 1.
                contentDescription = "排样方案${index + 1}，点击查看大图"
                // Reads the same rotated and order state passed to the canvas, so the announced
                // state matches what is drawn.
                stateDescription = "${if (rotated.value) "已旋转" else "原始方向"}，${if (order.value) "显示刀序" else "隐藏刀序"}"
            }
            .clickable { detail.value = index }, edgeColors = edgeColors, grainOrientation = stockGrain(mosaic, result.input)
    )
}
