/*
 * Lays out and writes a multi-page A4 PDF for a saved cutting result: summary pages with overall
 * statistics and an inventory of parts and stock, then, for each layout group, its tables and a
 * cutting diagram. All layout is worked out in the constructor. makeSummaries paginates the
 * summary rows first, and makePlacements then gives each group a page and a top offset, starting
 * after those summaries. write creates pages 1..pages, draws the header, footer and page number on
 * each, and draws the summary and placements assigned to that page. Row heights are measured with
 * the same StaticLayout used for drawing, so the planned and drawn heights agree.
 */
package com.belsania.android.export.pdf

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import com.belsania.android.data.model.FinalPanel
import com.belsania.android.data.model.Mosaic
import com.belsania.android.data.model.SavedResult
import com.belsania.android.data.model.groupLayouts
import com.belsania.android.data.model.participatesInCalculation
import com.belsania.android.results.area
import com.belsania.android.results.coloredMosaics
import com.belsania.android.results.drawMosaic
import com.belsania.android.results.edgeBandColors
import com.belsania.android.results.length
import com.belsania.android.results.mosaicBounds
import com.belsania.android.results.noFitMaterial
import com.belsania.android.results.number
import com.belsania.android.results.pdfCuts
import com.belsania.android.results.ratio
import com.belsania.android.results.stockGrain
import com.belsania.android.results.stockMaterial
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Left margin in points. It is also the vertical offset from a placement's top to its first table
 * row, and the bottom reserve used when checking whether a group's tables fit.
 */
private const val MARGIN = 25f
/**
 * Y of the rule under the page header. Summary rows start here and summary heights are measured
 * from it.
 */
private const val SUMMARY_Y = 38f
/**
 * Top of a placement on a fresh page, so its first table row sits at FIRST_TOP + MARGIN = 55.
 */
private const val FIRST_TOP = 30f
/**
 * Content width: the 595-point page width minus a 25-point margin on each side.
 */
private const val TABLE_WIDTH = 545f
private const val STAT_SIZE = 6.8f
private const val TABLE_SIZE = 6.2f
private const val BODY_SIZE = 6f
private const val ROW_PAD = 1f
private const val ROW_MIN = 9f
private const val TABLE_GAP = 8f
private const val GROUP_GAP = 15f
/**
 * Space reserved around a diagram image. diagramHeight and drawPlacement both subtract it from the
 * available box, so the two must use the same value.
 */
private const val DIAGRAM_HEADER = 61f
private const val DIAGRAM_GAP = 8f
private const val DIAGRAM_PAD = 10f

/** PDF 排版报告:分页与自适应版式 */
internal class PdfReport(
    private val result: SavedResult,
    private val display: PdfDisplayOptions,
    stack: Boolean,
    private val options: PdfOptions,
) {
    /**
     * Y of the footer rule on an 842-point page. No table or diagram is planned to extend below
     * it.
     */
    private val footer = 811f
    /**
     * Placement order follows this list, and Placement.group indexes into it.
     */
    private val groups = groupLayouts(coloredMosaics(result), stack)
    /**
     * Shared by line, drawRow and the page-number text; each of them sets style and colour before
     * use because the previous caller leaves its own settings behind.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
    private val unit = result.input.options.units
    private val edgeColors = edgeBandColors(result.solution, result.input.panels)

    /**
     * Initialisation order matters: makePlacements reads summaries, so summaries must be built
     * first.
     */
    private val summaries = makeSummaries()
    private val placements = makePlacements()
    /**
     * Total page count is whichever is larger: the number of summary pages or the highest page a
     * placement uses. With no summaries and no placements it is still 1. Example: 2 summary pages
     * and a last placement on page 5 give 5.
     */
    private val pages = maxOf(summaries.size, placements.maxOfOrNull { it.page } ?: 1)

    fun write(file: File) {
        val document = PdfDocument()
        try {
            // Formatted once, so every page shows the same date.
            val date = SimpleDateFormat("yyyy/M/d", Locale.US).format(Date())
            for (pageIndex in 1..pages) {
                // 595 × 842 points is A4 portrait.
                val info = PdfDocument.PageInfo.Builder(595, 842, pageIndex).create()
                val page = document.startPage(info)
                try {
                    val canvas = page.canvas
                    // The translation only applies to the header; it is undone before the rules
                    // and body are drawn in absolute page coordinates.
                    canvas.save()
                    canvas.translate(MARGIN, 20f)
                    val headerPaint = TextPaint(
                        Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG or Paint.SUBPIXEL_TEXT_FLAG,
                    )
                    headerPaint.textSize = 9.5f
                    headerPaint.typeface = Typeface.DEFAULT
                    headerPaint.color = Color.BLACK
                    // The header is kept to one line and ellipsised at the table width, so a long
                    // header cannot push down the rule at SUMMARY_Y.
                    StaticLayout.Builder.obtain(
                        options.headerText,
                        0,
                        options.headerText.length,
                        headerPaint,
                        TABLE_WIDTH.toInt(),
                    )
                        .setIncludePad(false)
                        .setMaxLines(1)
                        .setEllipsize(TextUtils.TruncateAt.END)
                        .build()
                        .draw(canvas)
                    canvas.restore()
                    line(canvas, MARGIN, SUMMARY_Y, TABLE_WIDTH + MARGIN, SUMMARY_Y)
                    line(canvas, MARGIN, footer, TABLE_WIDTH + MARGIN, footer, width = 0.8f)
                    if (options.showsDate) {
                        draw(
                            canvas,
                            date,
                            MARGIN,
                            footer + 4f,
                            180f,
                            BODY_SIZE / options.fontScale,
                        )
                    }
                    // The page number is drawn unscaled at 6 points and right-aligned by
                    // subtracting its measured width from the right content edge.
                    val text = "page $pageIndex/$pages"
                    // line leaves the paint in STROKE style, so fill must be restored before
                    // drawing text.
                    paint.style = Paint.Style.FILL
                    paint.color = Color.BLACK
                    paint.textSize = 6f
                    paint.typeface = Typeface.DEFAULT
                    canvas.drawText(
                        text,
                        TABLE_WIDTH + MARGIN - paint.measureText(text),
                        footer + 10f,
                        paint,
                    )
                    // Summary pages occupy pages 1..summaries.size; later pages have no summary.
                    summaries.getOrNull(pageIndex - 1)?.let { drawSummary(canvas, it) }
                    placements.filter { it.page == pageIndex }.forEach { drawPlacement(canvas, it) }
                } finally {
                    // Each page is finished even if drawing throws, so the document can still be
                    // closed.
                    document.finishPage(page)
                }
            }
            // The document is written only after every page has been finished.
            file.outputStream().use { document.writeTo(it) }
        } finally {
            document.close()
        }
    }

    /**
     * values and widths are parallel: one width per cell. Their sum is the row's drawn width.
     */
    private data class Row(
        val values: List<String>,
        val widths: List<Float>,
        val size: Float = TABLE_SIZE,
        val boldFirst: Boolean = false,
        val header: Boolean = false,
    )

    /**
     * height is the vertical extent measured from SUMMARY_Y, where the bottom rule is drawn.
     * additionalTop is the offset of the extra text from that same origin.
     */
    private data class Summary(
        val statistics: List<Row>,
        val inventory: List<Row>,
        val height: Float,
        val additional: String = "",
        val additionalTop: Float = 0f,
    )

    private data class Table(val header: Row, val rows: List<Row>)

    /**
     * A run of one table's rows under a repeated header. gap is the space drawn above it.
     */
    private data class Fragment(val header: Row, val rows: List<Row>, val gap: Float)

    /**
     * diagram is true only for an unsplit group or for the first page of a split group, so each
     * mosaic is drawn once.
     */
    private data class Placement(
        val page: Int,
        val top: Float,
        val group: Int,
        val fragments: List<Fragment>,
        val height: Float,
        val diagram: Boolean,
    )

    /**
     * Line breaks become a single space. Text longer than 80 code points is cut to 79 plus an
     * ellipsis, so the result is never more than 80. Counting code points keeps surrogate pairs
     * whole.
     */
    private fun limited(value: String): String {
        val single = value.replace(Regex("[\\r\\n]+"), " ")
        val codePoints = single.codePoints().toArray()
        return if (codePoints.size <= 80) {
            single
        } else {
            String(codePoints, 0, 79) + "…"
        }
    }

    /**
     * Used both to measure (via height) and to draw, so measured and drawn heights match. The
     * width is kept at least 1 because narrow columns minus padding can drop to zero.
     */
    private fun block(
        text: String,
        width: Float,
        size: Float,
        bold: Boolean,
    ): StaticLayout {
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
        textPaint.textSize = size * options.fontScale
        textPaint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        textPaint.color = Color.BLACK
        return StaticLayout.Builder.obtain(text, 0, text.length, textPaint, width.toInt().coerceAtLeast(1))
            .setIncludePad(false)
            .setLineSpacing(1f, 1f)
            .build()
    }

    /**
     * Each cell is laid out at its column width minus three paddings: two on the left (see
     * drawRow) and one on the right. The tallest cell, rounded up, plus top and bottom padding
     * gives the height, with ROW_MIN as a floor. Example: a 7.3-point cell gives 8 + 2 = 10; a
     * 5.5-point cell gives 6 + 2 = 8, raised to 9.
     */
    private fun height(row: Row): Float {
        val contents = row.values.mapIndexed { index, value ->
            block(
                value,
                row.widths[index] - ROW_PAD * 3f,
                row.size,
                row.header || row.boldFirst && index == 0,
            ).height.toFloat()
        }
        return max(ROW_MIN, ceil(contents.maxOrNull() ?: 0f) + 2f * ROW_PAD)
    }

    private fun line(
        canvas: Canvas,
        startX: Float,
        startY: Float,
        endX: Float,
        endY: Float,
        color: Int = Color.BLACK,
        width: Float = 1f,
    ) {
        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = width
        paint.color = color
        canvas.drawLine(startX, startY, endX, endY, paint)
    }

    /**
     * Returns the row height so callers can advance y. Header rows get a grey fill and no
     * separator; body rows get a thin grey rule just inside their bottom edge.
     */
    private fun drawRow(
        canvas: Canvas,
        row: Row,
        left: Float,
        top: Float,
    ): Float {
        val rowHeight = height(row)
        if (row.header) {
            paint.style = Paint.Style.FILL
            paint.color = 0xffdedede.toInt()
            canvas.drawRect(left, top, left + row.widths.sum(), top + rowHeight, paint)
        }
        var x = left
        row.values.indices.forEach { index ->
            canvas.save()
            // The 2-padding left indent and 1-padding top inset match the width reduction and
            // padding assumed in height.
            canvas.translate(x + ROW_PAD * 2f, top + ROW_PAD)
            block(
                row.values[index],
                row.widths[index] - ROW_PAD * 3f,
                row.size,
                row.header || row.boldFirst && index == 0,
            ).draw(canvas)
            canvas.restore()
            x += row.widths[index]
        }
        if (!row.header) {
            line(
                canvas,
                left,
                top + rowHeight - 0.5f,
                left + row.widths.sum(),
                top + rowHeight - 0.5f,
                0xffc7c7c7.toInt(),
                0.35f,
            )
        }
        return rowHeight
    }

    /**
     * Draws free-wrapping text at a given position. It restores the canvas so later absolute
     * coordinates are unaffected.
     */
    private fun draw(
        canvas: Canvas,
        text: String,
        left: Float,
        top: Float,
        width: Float,
        size: Float,
        bold: Boolean = false,
    ) {
        canvas.save()
        canvas.translate(left, top)
        block(text, width, size, bold).draw(canvas)
        canvas.restore()
    }

    /**
     * The two widths sum to 218, so the statistics column ends at x = 243, where drawSummary
     * starts the inventory column.
     */
    private fun keyValue(key: String, value: String): Row =
        Row(listOf(key, value), listOf(126.44f, 91.56f), STAT_SIZE, boldFirst = true)

    /**
     * Prints height first, then width. Example: width 600 and height 2400 give number(2400) ×
     * number(600).
     */
    private fun dimensions(width: Double, height: Double): String =
        number(height) + " × " + number(width)

    /**
     * Six fixed rows, followed by one row per edge-band label in sorted key order. The waste ratio
     * is derived as 1 minus the used ratio, and stays null when that ratio is null.
     */
    private fun statistics(): List<Row> {
        val solution = result.solution
        val items = solution.usedStockPanels.sumOf { it.count }
        val areaRatio = solution.totalUsedAreaRatio
        val cuts = solution.totalNbrCuts
        return listOf(
            keyValue("已用板材", items.toString()),
            keyValue(
                "使用总面积",
                area(solution.totalUsedArea, unit) + "  " + ratio(areaRatio),
            ),
            keyValue(
                "余料总面积",
                area(solution.totalWastedArea, unit) + "  " + ratio(areaRatio?.let { 1 - it }),
            ),
            keyValue("裁切总数", cuts?.toString() ?: "—"),
            keyValue("裁切总长", length(solution.totalCutLength, unit)),
            keyValue(
                "切割 / 锯片 / 锯缝厚度",
                length(result.input.options.cutThickness.toDoubleOrNull(), unit),
            ),
        ) + solution.edgeBands.toSortedMap().map { (label, value) ->
            keyValue(limited(label), length(value, unit))
        }
    }

    /**
     * Builds three titled sections: parts, stock, and parts that did not fit (only when some
     * exist). Only a section's first row carries the title. An empty section still produces one
     * row showing "—".
     */
    private fun inventory(): List<Row> {
        val rows = ArrayList<Row>()
        val parts = result.input.panels
            .filter { it.participatesInCalculation() }
            .map { "${it.height}×${it.width} ${limited(it.label)} ×${it.count}" }
            .ifEmpty {
                result.solution.panels.map { panel ->
                    dimensions(panel.width, panel.height) + " " + limited(panel.label ?: "") + " ×" + panel.count
                }
            }
        fun addInventoryRows(title: String, lines: List<String>) {
            lines.ifEmpty { listOf("—") }.forEachIndexed { index, line ->
                rows += Row(listOf(if (index == 0) title else "", line), listOf(48f, 279f), STAT_SIZE, boldFirst = true)
            }
        }
        addInventoryRows("部件", parts)
        addInventoryRows(
            "板材",
            result.solution.usedStockPanels.map { panel ->
                val material = listOf(
                    (panel.label ?: "").trim(),
                    stockMaterial(panel.material, panel.requestObjId, result.input) ?: "",
                ).filter(String::isNotEmpty).joinToString(" - ")
                // The material suffix is appended only when the joined label and material text is
                // non-empty.
                dimensions(panel.width, panel.height) + " ×" + panel.count +
                    if (material.isEmpty()) "" else " \\ " + limited(material)
            },
        )
        if (result.solution.noFitPanels.isNotEmpty()) {
            addInventoryRows(
                "未排入部件",
                result.solution.noFitPanels.map { panel ->
                    dimensions(panel.width, panel.height) + " " + limited(panel.label ?: "") + " ×" + panel.count +
                        noFitMaterial(panel, result.input)?.let { " · " + limited(it) }.orEmpty()
                },
            )
        }
        return rows
    }

    /**
     * Greedy pagination. A new page starts only when the current page already holds rows and the
     * next row would exceed maximum, so a single row taller than maximum still gets a page to
     * itself. heading remembers the last non-empty first cell, used to restore a section title on
     * a continuation page.
     */
    private fun paginate(rows: List<Row>, maximum: Float): List<List<Row>> {
        if (rows.isEmpty()) return emptyList()
        val pages = ArrayList<List<Row>>()
        var current = ArrayList<Row>()
        var used = 0f
        var heading = ""
        rows.forEach { input ->
            var row = input
            if (row.values[0].isNotEmpty()) heading = row.values[0]
            if (current.isNotEmpty() && used + height(row) > maximum) {
                pages += current
                current = ArrayList()
                used = 0f
            }
            // 续页的首行补上所属分组标题
            if (current.isEmpty() && row.values[0].isEmpty() && row.widths.first() == 48f) {
                row = row.copy(values = listOf(heading, row.values[1]))
            }
            current += row
            // Measured after any retitling, so the added title's height is counted.
            used += height(row)
        }
        if (current.isNotEmpty()) pages += current
        return pages
    }

    /**
     * Statistics and inventory are paginated separately, with the same maximum height, and then
     * zipped by index. Each summary is as tall as its taller column, at least 64. Example: 2
     * statistics pages and 1 inventory page give 2 summaries, the second with no inventory rows.
     */
    private fun makeSummaries(): List<Summary> {
        val statisticsPages = if (options.showsSummary) {
            paginate(statistics(), footer - SUMMARY_Y)
        } else {
            emptyList()
        }
        val inventoryPages = if (options.showsSummary) {
            paginate(inventory(), footer - SUMMARY_Y)
        } else {
            emptyList()
        }
        val summaries = (0 until max(statisticsPages.size, inventoryPages.size)).map { index ->
            val stats = statisticsPages.getOrElse(index) { emptyList() }
            val inventoryRows = inventoryPages.getOrElse(index) { emptyList() }
            Summary(
                stats,
                inventoryRows,
                max(
                    64f,
                    max(
                        stats.sumOf { height(it).toDouble() }.toFloat(),
                        inventoryRows.sumOf { height(it).toDouble() }.toFloat(),
                    ),
                ),
            )
        }.toMutableList()
        // The extra text joins the last summary if it ends above the footer; otherwise it forms
        // its own summary. Example: previous height 100 and block 30 give 38 + 100 + 5 + 30 = 173
        // < 811, so height becomes 135 and additionalTop 105. When summaries are turned off, this
        // creates a single summary of height 2 + block.
        val extra = options.additionalText
        if (extra.isBlank()) return summaries
        val blockHeight = block(extra, TABLE_WIDTH, STAT_SIZE, false).height.toFloat()
        val previous = summaries.lastOrNull()
        val gap = if (previous == null) 2f else 5f
        if (previous != null && SUMMARY_Y + previous.height + gap + blockHeight < footer) {
            summaries[summaries.lastIndex] = previous.copy(
                height = previous.height + gap + blockHeight,
                additional = extra,
                additionalTop = previous.height + gap,
            )
        } else {
            summaries += Summary(emptyList(), emptyList(), gap + blockHeight, extra, gap)
        }
        return summaries
    }

    /**
     * Uses the mosaic's panel list when present. Otherwise it groups final tiles by request id,
     * label and unrotated size, swapping width and height for rotated tiles so rotated and
     * unrotated copies of one part are counted together.
     */
    private fun tilePanels(mosaic: Mosaic): List<FinalPanel> {
        if (mosaic.panels.isNotEmpty()) return mosaic.panels
        return mosaic.tiles.filter { it.isFinal }.groupBy { tile ->
            listOf(
                tile.requestObjId,
                tile.label,
                if (tile.rotated) tile.height else tile.width,
                if (tile.rotated) tile.width else tile.height,
            )
        }.map { (_, tiles) ->
            val first = tiles.first()
            FinalPanel(
                width = if (first.rotated) first.height else first.width,
                height = if (first.rotated) first.width else first.height,
                count = tiles.size,
                label = first.label,
                requestObjId = first.requestObjId,
            )
        }
    }

    /**
     * Builds the stock table and the part table, plus a cut table when enabled and cuts exist.
     * Every table's widths sum to 120, so tables span x 25–145 and leave room for the diagram,
     * which starts at x 155 in drawPlacement.
     */
    private fun tables(mosaic: Mosaic, quantity: Int): List<Table> {
        val bounds = mosaicBounds(mosaic)
        val first = ArrayList<Row>()
        stockMaterial(mosaic.material, mosaic.requestStockId, result.input)?.let {
            first += Row(listOf("材料", limited(it)), listOf(66f, 54f), boldFirst = true)
        }
        first += listOf(
            Row(listOf("数量", quantity.toString()), listOf(66f, 54f), boldFirst = true),
            Row(
                listOf("使用面积", area(mosaic.usedArea, unit) + " " + ratio(mosaic.usedAreaRatio)),
                listOf(66f, 54f),
                boldFirst = true,
            ),
            Row(
                listOf("余料面积", area(mosaic.wastedArea, unit) + " " + ratio(mosaic.usedAreaRatio?.let { 1 - it })),
                listOf(66f, 54f),
                boldFirst = true,
            ),
            Row(listOf("裁切次数", mosaic.cuts.size.toString()), listOf(66f, 54f), boldFirst = true),
            Row(listOf("裁切长度", length(mosaic.cutLength, unit)), listOf(66f, 54f), boldFirst = true),
            Row(
                listOf("部件", (mosaic.nbrFinalPanels ?: mosaic.tiles.count { it.isFinal })
                    .toString())
                , listOf(66f, 54f), boldFirst = true,
            ),
            Row(listOf("余料数", mosaic.nbrWastedPanels?.toString() ?: "—"), listOf(66f, 54f), boldFirst = true),
        ) + mosaic.edgeBands.toSortedMap().map { (label, value) ->
            Row(listOf(limited(label), length(value, unit)), listOf(66f, 54f), boldFirst = true)
        }
        val stockLabel = (mosaic.stockLabel ?: "").trim().takeIf(String::isNotEmpty)?.let(::limited).orEmpty()
        val heading = Row(
            listOf("板材", listOf(dimensions(bounds.first, bounds.second), stockLabel)
                .filter(String::isNotEmpty).joinToString(" - ")),
            listOf(66f, 54f),
            header = true,
        )
        val panelHeading = Row(
            listOf("部件", "标签", "数量"),
            listOf(46f, 44f, 30f),
            header = true,
        )
        val panelRows = tilePanels(mosaic).map { panel ->
            Row(
                listOf(
                    dimensions(panel.width, panel.height),
                    limited(panel.label?.takeIf(String::isNotEmpty) ?: "#${panel.requestObjId ?: 0}"),
                    panel.count.toString(),
                ),
                listOf(46f, 44f, 30f),
            )
        }
        val tables = ArrayList<Table>()
        tables += Table(heading, first)
        tables += Table(panelHeading, panelRows)
        if (options.showsCutsTable && mosaic.cuts.isNotEmpty()) {
            val thickness = result.input.options.cutThickness.toDoubleOrNull()
            // An unparseable cut thickness is treated as 0.
            val cuts = pdfCuts(mosaic, thickness ?: 0.0)
            val tilesById = mosaic.tiles.associateBy { it.id }
            // Ids of tiles that later cuts split. childName shows "—" for these and for tiles with
            // children, so only end pieces are named: a final tile by its trimmed label or its
            // size, and anything else as surplus with its size.
            val childrenOfCuts = cuts.mapNotNull { it.originalTileId }.toSet()
            fun childName(id: Int?): String {
                val tile = id?.let(tilesById::get) ?: return "—"
                if (tile.hasChildren || tile.id in childrenOfCuts) return "—"
                if (tile.isFinal) {
                    tile.label?.trim()?.takeIf(String::isNotEmpty)?.let { return limited(it) }
                    return dimensions(tile.width, tile.height)
                }
                return "surplus " + dimensions(tile.width, tile.height)
            }
            val cutHeading = Row(
                listOf("#", "板材", "裁切", "结果"),
                listOf(12f, 34f, 27f, 47f),
                header = true,
            )
            val cutRows = cuts.mapIndexed { index, cut ->
                val tile = cut.originalTileId?.let(tilesById::get)
                // Each original dimension falls back to the referenced tile's dimension; if either
                // is still missing, the cell shows "—".
                val originalWidth = cut.originalWidth ?: tile?.width
                val originalHeight = cut.originalHeight ?: tile?.height
                Row(
                    listOf(
                        (index + 1).toString(),
                        if (originalWidth != null && originalHeight != null) {
                            dimensions(originalWidth, originalHeight)
                        } else {
                            "—"
                        },
                        (if (cut.horizontal ?: (cut.x1 == cut.x2)) "x" else "y") +
                            "=" + (cut.cutCoord?.let(::number) ?: "—"),
                        childName(cut.child1TileId) + " \\ " + childName(cut.child2TileId),
                    ),
                    listOf(12f, 34f, 27f, 47f),
                )
            }
            tables += Table(cutHeading, cutRows)
        }
        return tables
    }

    /**
     * Same sum drawPlacement advances through: each fragment's gap, header and rows.
     */
    private fun fragmentsHeight(fragments: List<Fragment>): Float =
        fragments.sumOf { fragment ->
            (fragment.gap + height(fragment.header) +
                fragment.rows.sumOf { height(it).toDouble() }).toDouble()
        }.toFloat()

    /**
     * Splits tables greedily into pages of fragments. Each fragment repeats its table header. A
     * fragment starts a new page when the header plus its next row would not fit below what is
     * already placed. A fragment always takes at least one row, so each pass makes progress even
     * when a row is taller than maximum. A table with no rows still emits a header-only fragment
     * through the do-while.
     */
    private fun split(tables: List<Table>, maximum: Float): List<List<Fragment>> {
        val pages = ArrayList<List<Fragment>>()
        var current = ArrayList<Fragment>()
        var used = 0f
        fun finish() {
            if (current.isNotEmpty()) {
                pages += current
                current = ArrayList()
                used = 0f
            }
        }
        tables.forEach { table ->
            var row = 0
            do {
                val gap = if (current.isEmpty()) 0f else TABLE_GAP
                val header = height(table.header)
                if (current.isNotEmpty() &&
                    used + gap + header + (table.rows.getOrNull(row)?.let(::height) ?: 0f) > maximum
                ) {
                    finish()
                }
                // After finish() the page is empty, so the fragment gets no gap even though gap
                // was computed before the break.
                val actualGap = if (current.isEmpty()) 0f else gap
                var total = header
                val rows = ArrayList<Row>()
                while (row < table.rows.size) {
                    val rowHeight = height(table.rows[row])
                    if (rows.isNotEmpty() && used + actualGap + total + rowHeight > maximum) break
                    rows += table.rows[row]
                    total += rowHeight
                    row += 1
                }
                current += Fragment(table.header, rows, actualGap)
                used += actualGap + total
                // A table cut short ends the page, so its remaining rows continue on a new one.
                if (row < table.rows.size) finish()
            } while (row < table.rows.size)
        }
        finish()
        return pages
    }

    /**
     * The image is drawn at a fixed width of 432 − 61 = 371 points with its height set by the
     * aspect ratio, plus gap and header. Example: width 2440 and height 1220 give 185.5 + 8 + 61 =
     * 254.5. Non-positive bounds give 40, and the result is capped at 100000.
     */
    private fun diagramHeight(mosaic: Mosaic): Float {
        val bounds = mosaicBounds(mosaic)
        val width = if (display.rotated) bounds.second else bounds.first
        val height = if (display.rotated) bounds.first else bounds.second
        if (!(width > 0.0 && height > 0.0)) return 40f
        val imageHeight = max(1.0, (432f - DIAGRAM_HEADER) * height / width)
        return (imageHeight + DIAGRAM_GAP + DIAGRAM_HEADER).coerceAtMost(100_000.0).toFloat()
    }

    /**
     * With more than one summary page, groups begin at FIRST_TOP on the page after the last
     * summary. Otherwise they begin on page 1, below the single summary if there is one.
     */
    private fun makePlacements(): List<Placement> {
        val results = ArrayList<Placement>()
        var page = if (summaries.size > 1) summaries.size + 1 else 1
        var top = if (summaries.size > 1) FIRST_TOP else (summaries.firstOrNull()?.height ?: 0f) + FIRST_TOP
        var forceBreak = false
        groups.forEachIndexed { groupIndex, group ->
            if (forceBreak) {
                page += 1
                top = FIRST_TOP
                forceBreak = false
            }
            val tables = tables(group.mosaic, group.count)
            val whole = tables.mapIndexed { index, table ->
                Fragment(table.header, table.rows, if (index == 0) 0f else TABLE_GAP)
            }
            val wholeHeight = fragmentsHeight(whole)
            // Usable table height on a fresh page: 811 − 30 − 25 = 756.
            val available = footer - FIRST_TOP - MARGIN
            // A group whose tables exceed a page starts on a fresh page, takes one page per split
            // fragment list with the diagram only on the first, and forces the next group onto a
            // new page.
            if (wholeHeight > available) {
                if (top != FIRST_TOP) {
                    page += 1
                    top = FIRST_TOP
                }
                split(tables, available).forEachIndexed { index, fragments ->
                    if (index > 0) page += 1
                    results += Placement(
                        page,
                        FIRST_TOP,
                        groupIndex,
                        fragments,
                        fragmentsHeight(fragments),
                        index == 0,
                    )
                }
                forceBreak = true
            } else {
                val expectedDiagram = diagramHeight(group.mosaic)
                // The group moves to a new page when its tables or its diagram would cross the
                // footer, unless it is already at the top of a page, where moving would gain
                // nothing.
                if (top != FIRST_TOP &&
                    (top + MARGIN + wholeHeight > footer || top + DIAGRAM_PAD + expectedDiagram > footer)
                ) {
                    page += 1
                    top = FIRST_TOP
                }
                // Same clip as drawPlacement, so the next top follows the diagram's drawn height
                // rather than its full height.
                val drawnDiagram = min(expectedDiagram, 782f - top)
                results += Placement(page, top, groupIndex, whole, wholeHeight, true)
                // The next group starts below whichever is lower, the tables or the diagram, plus
                // GROUP_GAP.
                top = max(
                    top + MARGIN + wholeHeight,
                    top + DIAGRAM_PAD + drawnDiagram,
                ) + GROUP_GAP
            }
        }
        return results
    }

    /**
     * Both columns start at SUMMARY_Y: statistics at the left margin, inventory at x 243. Each
     * column gets a grey divider drawn row by row, and a full-width rule marks the summary's
     * bottom.
     */
    private fun drawSummary(canvas: Canvas, summary: Summary) {
        var y = SUMMARY_Y
        summary.statistics.forEach { row ->
            val next = y + drawRow(canvas, row, MARGIN, y)
            line(canvas, 147.44f, y, 147.44f, next, 0xffc7c7c7.toInt(), 0.4f)
            y = next
        }
        y = SUMMARY_Y
        summary.inventory.forEach { row ->
            val next = y + drawRow(canvas, row, 243f, y)
            line(canvas, 287f, y, 287f, next, 0xffc7c7c7.toInt(), 0.4f)
            y = next
        }
        if (summary.additional.isNotEmpty()) {
            draw(
                canvas,
                summary.additional,
                MARGIN,
                SUMMARY_Y + summary.additionalTop,
                TABLE_WIDTH,
                STAT_SIZE,
            )
        }
        val bottom = SUMMARY_Y + summary.height
        line(canvas, MARGIN, bottom, TABLE_WIDTH + MARGIN, bottom)
    }

    /**
     * Draws the fragments from top + MARGIN, then the diagram when flagged. The scale fits the
     * mosaic inside a 440-wide box less padding and header, and is clamped at 0. The offsets
     * centre it in that box from x 155. Example: a 2440 × 1220 mosaic at top 30 gets scale
     * 371/2440 ≈ 0.152 and is placed at x 163, y 48.
     */
    private fun drawPlacement(canvas: Canvas, placement: Placement) {
        var y = placement.top + MARGIN
        placement.fragments.forEach { fragment ->
            y += fragment.gap
            y += drawRow(canvas, fragment.header, MARGIN, y)
            fragment.rows.forEach { row -> y += drawRow(canvas, row, MARGIN, y) }
        }
        if (!placement.diagram) return
        val mosaic = groups[placement.group].mosaic
        val bounds = mosaicBounds(mosaic)
        val innerWidth = if (display.rotated) bounds.second else bounds.first
        val innerHeight = if (display.rotated) bounds.first else bounds.second
        if (innerWidth <= 0.0 || innerHeight <= 0.0) return
        // Uses the same diagramHeight and clip as makePlacements, so the diagram fits the space
        // reserved for it.
        val availableHeight = min(diagramHeight(mosaic), 782f - placement.top)
        val diagramBottom = DIAGRAM_HEADER
        val arrowPadding = 8f
        val diagramAvailable = PointF(440f, availableHeight)
        val scale = max(
            0f,
            min(
                (diagramAvailable.x - arrowPadding - diagramBottom) / innerWidth.toFloat(),
                (diagramAvailable.y - arrowPadding - diagramBottom) / innerHeight.toFloat(),
            ),
        )
        val placed = PointF(
            155f + (diagramAvailable.x - innerWidth.toFloat() * scale - diagramBottom +
                arrowPadding) / 2f,
            placement.top + DIAGRAM_PAD + (diagramAvailable.y - innerHeight.toFloat() * scale -
                diagramBottom + arrowPadding) / 2f,
        )
        drawMosaic(
            canvas,
            mosaic,
            scale,
            placed.x,
            placed.y,
            display.labelSize,
            display.colors,
            display.dimensions,
            display.order,
            rotated = display.rotated,
            edgeColors = edgeColors,
            grainOrientation = stockGrain(mosaic, result.input),
        )
    }
}
