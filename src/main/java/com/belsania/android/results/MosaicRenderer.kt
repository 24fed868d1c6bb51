/*
 * Renders a cutting layout onto an Android Canvas: a board outline, then for each leaf tile a
 * fill, optional grain lines, an outline, dimension and name labels clipped to the tile, and
 * dashed edge-band strokes per side. After all tiles it can draw a numbered cut overlay and
 * overall width and height dimension lines. A single Paint is shared by every step, so each step
 * sets the fields it relies on and clears its shader or path effect afterwards. The rotated flag
 * transposes the picture by swapping x with y and width with height everywhere. drawCenteredLabel
 * handles all text, fitting and centring it around a point.
 */
package com.belsania.android.results

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface

import com.belsania.android.data.model.Mosaic

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Draws a mosaic's cuts and final panels onto a [Canvas].
 * Coordinates are board mm multiplied by [scale].
 */
fun drawMosaic(
    canvas: Canvas,
    m: Mosaic,
    scale: Float,
    left: Float,
    top: Float,
    labelSize: Float = 12f,
    colored: Boolean = true,
    dimensions: Boolean = true,
    showOrder: Boolean = false,
    rotated: Boolean = false,
    densityScale: Float = 1f,
    edgeColors: Map<String, Int> = emptyMap(),
    grainOrientation: Int = 0,
) {
    // Each step below sets the fields it depends on because earlier steps leave style, color,
    // width, shader or path effect behind.
    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
    // Counts final tiles in leafTiles order, so an unlabelled final tile gets a name such as "#3".
    var finalCount = 0
    // When rotated, board width and height are swapped, and every tile and cut coordinate below is
    // swapped the same way.
    val (bw, bh) = mosaicBounds(m).let { (w, h) ->
        if (rotated) h to w else w to h
    }
    val boardWidthPx = bw.toFloat() * scale
    val boardLeft = left
    val boardTop = top
    val boardRight = left + boardWidthPx
    val boardBottom = top + bh.toFloat() * scale

    strokePaint.style = Paint.Style.STROKE
    strokePaint.color = 0xFF444444.toInt()
    canvas.drawRect(boardLeft, boardTop, boardRight, boardBottom, strokePaint)

    for (t in leafTiles(m)) {
        if (t.isFinal) finalCount++
        val l = left + (if (rotated) t.y else t.x).toFloat() * scale
        val topPx = top + (if (rotated) t.x else t.y).toFloat() * scale
        val wPx = (if (rotated) t.height else t.width).toFloat() * scale
        val hPx = (if (rotated) t.width else t.height).toFloat() * scale
        strokePaint.style = Paint.Style.FILL
        // Offcut tiles get a light grey fill, final tiles a gradient between two tints of their
        // panel color, or plain white when uncolored.
        if (!t.isFinal) {
            strokePaint.color = Color.rgb(245, 245, 245)
        } else if (colored) {
            val color = panelColor(t.requestObjId)
            strokePaint.shader = LinearGradient(
                l, topPx, l + wPx, topPx + hPx,
                panelTint(color, 0.10), panelTint(color, 0.25), Shader.TileMode.CLAMP,
            )
        } else {
            strokePaint.color = Color.WHITE
        }
        canvas.drawRect(l, topPx, l + wPx, topPx + hPx, strokePaint)
        // A shader left on the Paint would override the color in later fills and strokes.
        strokePaint.shader = null

        // Only grain values 1 and 2 draw lines; the line direction flips when the drawing is
        // rotated, so value 1 gives horizontal lines unrotated and vertical ones rotated.
        if (t.isFinal && grainOrientation in 1..2) {
            val horizontal = (grainOrientation == 1) != rotated
            // Spacing scales with board width: 750 px gives 12 px and 1500 px gives 24 px, keeping
            // the line count across the board constant.
            val spacing = 12f * boardWidthPx / 750f
            if (spacing > 0f && wPx >= 8f && hPx >= 8f) {
                canvas.save()
                // Lines span the whole board, and the clip limits them to this tile.
                canvas.clipRect(l, topPx, l + wPx, topPx + hPx)
                val inset = 2f
                strokePaint.style = Paint.Style.STROKE
                strokePaint.strokeWidth = 0.5f * densityScale
                strokePaint.color = Color.argb(153, 64, 64, 64)
                // Grain lines are aligned to the board origin and limited to the tile's extent.
                val min = if (horizontal) boardTop else boardLeft
                val max = if (horizontal) topPx + hPx else l + wPx
                // The first line is the first board-aligned multiple of spacing at or past the
                // tile's start, so lines stay continuous across neighbouring tiles; with boardTop
                // 100, spacing 12 and topPx 130, ceil(2.5) = 3 gives 136.
                var line = min + ceil((((if (horizontal) topPx else l) - min) / spacing).toDouble()).toFloat() * spacing
                while (line <= max) {
                    if (horizontal) {
                        canvas.drawLine(boardLeft + inset, line, boardRight - inset, line, strokePaint)
                    } else {
                        canvas.drawLine(line, boardTop + inset, line, boardBottom - inset, strokePaint)
                    }
                    line += spacing
                }
                canvas.restore()
            }
        }

        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = 1f
        strokePaint.color = Color.GRAY
        canvas.drawRect(l, topPx, l + wPx, topPx + hPx, strokePaint)

        // Label size is capped at a third of the tile's smaller side and kept at least 1;
        // labelSize 12 on a 30 by 90 px tile gives 10.
        val labelText = min(labelSize, min(wPx / 3f, hPx / 3f)).coerceAtLeast(1f)
        val labelDraw = labelText / 2f + 2f
        canvas.save()
        canvas.clipRect(l, topPx, l + wPx, topPx + hPx)
        if (dimensions) {
            val dimensionColor = if (!t.isFinal && colored) Color.rgb(144, 164, 173) else Color.BLACK
            // Width is written along the top edge and height rotated along the left edge.
            drawCenteredLabel(labelSize, strokePaint, canvas, number(if (rotated) t.height else t.width), l + wPx / 2f, topPx + labelDraw, wPx - 4f, 0f, color = dimensionColor, labelSizeOverride = labelText)
            drawCenteredLabel(labelSize, strokePaint, canvas, number(if (rotated) t.width else t.height), l + labelDraw, topPx + hPx / 2f, hPx - 4f, -90f, color = dimensionColor, labelSizeOverride = labelText)
        }
        // The name is drawn vertically when the tile is at least twice as tall as wide.
        val rotatedLabel = wPx <= hPx / 2f
        if (t.isFinal) {
            val label = t.label?.takeIf { it.isNotBlank() } ?: "#$finalCount"
            drawCenteredLabel(
                labelSize, strokePaint, canvas, label,
                l + wPx / 2f, topPx + hPx / 2f,
                availableWidth = (if (rotatedLabel) hPx else wPx) - 2f * labelDraw,
                rotation = if (rotatedLabel) -90f else 0f,
                bold = true, color = Color.DKGRAY,
                labelSizeOverride = labelText
            )
        }
        canvas.restore()

        // Only final tiles have edge banding; when the tile's own rotated flag differs from the
        // display's, the edge is passed through rotatedForDisplay first.
        val edge = if (t.isFinal) {
            if (t.rotated == rotated) t.edge else t.edge?.rotatedForDisplay()
        } else null
        // Insets the band lines by 3 px per density unit, but never more than a third of the
        // smaller side; density 2 on a 12 px tile gives 4.
        val edgePadding = min(3f * densityScale, min(wPx, hPx) / 3f)
        val ex = l + edgePadding
        val ey = topPx + edgePadding
        val ex2 = l + wPx - edgePadding
        val ey2 = topPx + hPx - edgePadding
        val edgeSegments = listOf(
            edge?.top to floatArrayOf(ex, ey, ex2, ey),
            edge?.left to floatArrayOf(ex, ey, ex, ey2),
            edge?.bottom to floatArrayOf(ex, ey2, ex2, ey2),
            edge?.right to floatArrayOf(ex2, ey, ex2, ey2),
        )
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = 2f * densityScale
        strokePaint.strokeCap = Paint.Cap.BUTT
        strokePaint.pathEffect = DashPathEffect(floatArrayOf(6f * densityScale, 2f * densityScale), 0f)
        // Sides with no material are skipped, and a material missing from edgeColors uses the
        // first palette color.
        for ((material, points) in edgeSegments) {
            if (material.isNullOrBlank()) continue
            strokePaint.color = edgeColors[material] ?: edgeBandPalette.first()
            canvas.drawLine(points[0], points[1], points[2], points[3], strokePaint)
        }
        // Cleared so the cut and dimension strokes drawn later are solid.
        strokePaint.pathEffect = null
        strokePaint.strokeWidth = 1f
    }

    // Cut-sequence overlay, drawn after the tiles so it sits on top of them.
    if (showOrder) {
        m.cuts.forEachIndexed { index, cut ->
            val step = index + 1
            val cx1 = left + (if (rotated) cut.y1 else cut.x1).toFloat() * scale
            val cy1 = top + (if (rotated) cut.x1 else cut.y1).toFloat() * scale
            val cx2 = left + (if (rotated) cut.y2 else cut.x2).toFloat() * scale
            val cy2 = top + (if (rotated) cut.x2 else cut.y2).toFloat() * scale
            // Zero-length cuts are skipped, but step numbers still come from the list index.
            if (cx1 == cx2 && cy1 == cy2) return@forEachIndexed
            val horizontal = cy1 == cy2
            val labelColor = if (horizontal) 0xFF0000DD.toInt() else 0xFFDD0000.toInt()
            val gradientColors = if (horizontal)
                intArrayOf(0xFF0000DD.toInt(), 0xFFAAAAFF.toInt())
            else
                intArrayOf(0xFFFFAAAA.toInt(), 0xFFDD0000.toInt())
            strokePaint.style = Paint.Style.STROKE
            strokePaint.strokeCap = Paint.Cap.BUTT
            // Width is 0.003 of the board width in density-independent units, clamped to 1.2..2.0
            // and scaled back; 900 px at density 2 gives 1.35 × 2 = 2.7 px.
            strokePaint.strokeWidth = (boardWidthPx / densityScale * 0.003f).coerceIn(1.2f, 2.0f) * densityScale
            val x1 = min(cx1, cx2)
            val y1 = min(cy1, cy2)
            val x2 = max(cx1, cx2)
            val y2 = max(cy1, cy2)
            // The gradient always runs from the smaller to the larger corner, whatever direction
            // the cut was stored in.
            strokePaint.shader = LinearGradient(x1, y1, x2, y2, gradientColors, null, Shader.TileMode.CLAMP)
            canvas.drawLine(cx1, cy1, cx2, cy2, strokePaint)
            strokePaint.shader = null
            strokePaint.style = Paint.Style.FILL
            strokePaint.color = labelColor
            strokePaint.textAlign = Paint.Align.LEFT
            strokePaint.typeface = Typeface.DEFAULT
            strokePaint.textSize = labelSize
            // Text offset scales with the label size; 900 px board, density 2, labelSize 24 gives
            // max(13.5, 20) × 1 = 20, so the number sits 6 px right of and 8 px above the cut's
            // lower end.
            val base = max(boardWidthPx * 0.015f, 10f * densityScale) * labelSize / (12f * densityScale)
            canvas.drawText(step.toString(), min(cx1, cx2) + base * 0.3f, max(cy1, cy2) - base * 0.4f, strokePaint)
            strokePaint.strokeWidth = 1f
        }
    }

    if (dimensions) {
        // Dimension lines sit 14 px per density unit below and right of the board, with short
        // perpendicular ticks at both ends.
        val tick = 14f * densityScale
        val arrow = 4f * densityScale
        strokePaint.style = Paint.Style.STROKE
        strokePaint.color = 0xFFD9534F.toInt()
        strokePaint.strokeWidth = 1f
        val dimensionY = boardBottom + tick
        canvas.drawLine(boardLeft, dimensionY, boardRight, dimensionY, strokePaint)
        canvas.drawLine(boardLeft, dimensionY - arrow, boardLeft, dimensionY + arrow, strokePaint)
        canvas.drawLine(boardRight, dimensionY - arrow, boardRight, dimensionY + arrow, strokePaint)
        val rightDimensionX = boardRight + tick
        canvas.drawLine(rightDimensionX, boardTop, rightDimensionX, boardBottom, strokePaint)
        canvas.drawLine(rightDimensionX - arrow, boardTop, rightDimensionX + arrow, boardTop, strokePaint)
        canvas.drawLine(rightDimensionX - arrow, boardBottom, rightDimensionX + arrow, boardBottom, strokePaint)
        // Float.MAX_VALUE as available width means the overall dimensions are never shrunk.
        drawCenteredLabel(labelSize, strokePaint, canvas, number(bw), (boardLeft + boardRight) / 2f, dimensionY + 3f * densityScale + labelSize / 2f, Float.MAX_VALUE, color = 0xFFD9534F.toInt())
        drawCenteredLabel(labelSize, strokePaint, canvas, number(bh), rightDimensionX + 3f * densityScale + labelSize / 2f, (boardTop + boardBottom) / 2f, Float.MAX_VALUE, -90f, color = 0xFFD9534F.toInt())
    }
}

private fun drawCenteredLabel(
    labelSize: Float,
    paint: Paint,
    canvas: Canvas,
    text: String,
    x: Float,
    y: Float,
    availableWidth: Float,
    rotation: Float = 0f,
    bold: Boolean = false,
    color: Int = Color.BLACK,
    labelSizeOverride: Float? = null,
) {
    // Tiny tiles can pass zero or negative widths, which draw nothing.
    if (availableWidth <= 0f || text.isBlank()) return
    val size = labelSizeOverride ?: labelSize
    paint.style = Paint.Style.FILL
    paint.color = color
    paint.textAlign = Paint.Align.CENTER
    paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    paint.textSize = size
    val measured = paint.measureText(text)
    if (measured > availableWidth) {
        // Shrinks proportionally to fit; size 12 measuring 60 px into 40 px becomes 8.
        paint.textSize = (size * availableWidth / measured).coerceAtLeast(1f)
    }
    // Offsets the baseline by half of ascent plus descent so the text is vertically centred on y.
    val baseline = -(paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2
    // Translating then rotating inside a saved state turns the text about its own centre without
    // affecting later drawing.
    canvas.save()
    canvas.translate(x, y)
    canvas.rotate(rotation)
    canvas.drawText(text, 0f, baseline, paint)
    canvas.restore()
}
