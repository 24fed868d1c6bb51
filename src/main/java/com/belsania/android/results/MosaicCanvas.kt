package com.belsania.android.results

import androidx.compose.foundation.Canvas
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalDensity
import com.belsania.android.data.model.Mosaic
import com.belsania.android.ui.components.AppTopBar

/**
 * Draws a mosaic with drawMosaic, fitted to the canvas at the screen's density, leaving room on
 * the right and below for the dimension lines; [zoom] and [pan] move the drawing.
 */
@Composable
internal fun MosaicCanvas(
    mosaic: Mosaic,
    displayRotated: Boolean,
    labelSize: Float,
    showColors: Boolean,
    showDimensions: Boolean,
    showOrder: Boolean,
    modifier: Modifier = Modifier,
    zoom: Float = 1f,
    pan: Offset = Offset.Zero,
    edgeColors: Map<String, Int> = emptyMap(),
    grainOrientation: Int = 0,
) {
    val density = LocalDensity.current.density
    Canvas(modifier) {
        val (width, height) = mosaicBounds(mosaic).let { (w, h) -> if (displayRotated) h to w else w to h }
        if (width <= 0.0 || height <= 0.0) return@Canvas
        val text = labelSize * density
        // The dimension lines sit 14dp outside the board with their labels beyond them.
        val margin = if (showDimensions) 20f * density + text else 4f * density
        val scale = minOf((size.width - margin) / width.toFloat(), (size.height - margin) / height.toFloat())
        if (scale <= 0f) return@Canvas
        val left = (size.width - margin - width.toFloat() * scale) / 2f
        val top = (size.height - margin - height.toFloat() * scale) / 2f
        withTransform({
            translate(pan.x, pan.y)
            scale(zoom, zoom, center)
        }) {
            drawIntoCanvas {
                drawMosaic(it.nativeCanvas, mosaic, scale, left, top, text, showColors, showDimensions, showOrder, displayRotated, density, edgeColors, grainOrientation)
            }
        }
    }
}

/** The detail view's bar: the layout's number and the way back. */
@Composable
internal fun DetailHeader(index: Int, onBack: () -> Unit) {
    AppTopBar(title = { Text("排样方案 ${index + 1}") }, navigationIcon = { ResultsScreenNavIcon(onBack) })
}
