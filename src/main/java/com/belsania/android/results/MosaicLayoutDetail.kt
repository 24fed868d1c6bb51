/*
 * Shows one mosaic layout full screen, with zoom and pan kept in state objects the caller passes
 * in, so the values outlive this composable. The bottom-bar buttons and the pinch gestures on the
 * content both write to the same two states. The content reads them as z and p and hands them to
 * MosaicCanvas, which draws the layout at that zoom and offset.
 */
package com.belsania.android.results

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import com.belsania.android.data.model.Mosaic

/**
 * Detail screen for a single mosaic layout with its own zoom and pan state.
 *
 * The bottom bar holds zoom-out, zoom-in and reset buttons; zoom is kept between `1f` and `8f`
 * and every button resets the pan. Pinch gestures zoom around the gesture centroid and the pan is
 * clamped so the zoomed layout stays on screen.
 */
@Composable
internal fun MosaicLayoutDetail(index: Int, zoom: MutableFloatState, pan: MutableState<Offset>, mosaic: Mosaic, rotated: Boolean, labelSize: Float, showColors: Boolean, showDimensions: Boolean, showOrder: Boolean, edgeColors: Map<String, Int>, grainOrientation: Int, onBack: () -> Unit) {
    Scaffold(
        topBar = {
            DetailHeader(index, onBack)
        },
        bottomBar = {
            Row(
                modifier = Modifier.fillMaxWidth().navigationBarsPadding(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Zoom-out divides by 1.5 and floors at 1, so from 1.2 it lands on 1 rather than
                // 0.8; the button is disabled once zoom is exactly 1.
                TextButton(
                    onClick = { zoom.value = (zoom.value / 1.5f).coerceAtLeast(1f); pan.value = Offset.Zero },
                    enabled = zoom.value > 1f
                ) { Text("−", modifier = Modifier.semantics { contentDescription = "缩小" }) }
                // Zoom-in multiplies by 1.5 and caps at 8, so the steps from 1 are 1.5, 2.25,
                // 3.375, 5.06, 7.59, then 8.
                TextButton(
                    onClick = { zoom.value = (zoom.value * 1.5f).coerceAtMost(8f); pan.value = Offset.Zero },
                    enabled = zoom.value < 8f
                ) { Text("+", modifier = Modifier.semantics { contentDescription = "放大" }) }
                TextButton(
                    onClick = { zoom.value = 1f; pan.value = Offset.Zero }
                ) { Text("1:1", modifier = Modifier.semantics { contentDescription = "适应屏幕" }) }
            }
        }
    ) { padding ->
        val z = zoom.value
        // Reading both states here makes the content recompose, and the canvas redraw, on every
        // button press or gesture update.
        val p = pan.value
        val modifier = Modifier.fillMaxSize().padding(padding)
            .semantics { contentDescription = "排样大图，双指缩放和平移" }
            .pointerInput(Unit) {
                // Because pointerInput is keyed on Unit, the detector is never restarted, so it
                // reads zoom.value and pan.value on each event instead of the captured z and p.
                detectTransformGestures { centroid, panChange, zoomChange, _ ->
                    val newZoom = (zoom.value * zoomChange).coerceIn(1f, 8f)
                    // When zoom is already at a limit, the ratio is 1, the centroid term drops out
                    // and only panChange moves the view.
                    val scaleRatio = newZoom / zoom.value
                    // Pan is measured from the centre of the pointer area, in pixels.
                    val center = Offset(size.width / 2f, size.height / 2f)
                    // Keep the point under the centroid fixed while scaling, then apply the pan delta
                    val newPan = pan.value * scaleRatio + (centroid - center) * (1f - scaleRatio) + panChange
                    // The pan limit is half the extra size: width 1000 at zoom 3 allows ±1000 px,
                    // and at zoom 1 it forces pan to 0.
                    val maxPanX = size.width * (newZoom - 1f) / 2f
                    val maxPanY = size.height * (newZoom - 1f) / 2f
                    pan.value = Offset(
                        x = newPan.x.coerceIn(-maxPanX, maxPanX),
                        y = newPan.y.coerceIn(-maxPanY, maxPanY)
                    )
                    zoom.value = newZoom
                }
            }
        MosaicCanvas(
            mosaic = mosaic,
            displayRotated = rotated,
            labelSize = labelSize,
            showColors = showColors,
            showDimensions = showDimensions,
            showOrder = showOrder,
            modifier = modifier,
            zoom = z,
            pan = p,
            edgeColors = edgeColors,
            grainOrientation = grainOrientation
        )
    }
}
