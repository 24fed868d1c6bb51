// Part of the stand-in for the maker's calculation service (see StubServer.kt): a real guillotine
// layout of a calculation request, in strips across each sheet, answered in the Solution shape.
package com.belsania.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object Guillotine {
    private class Part(val id: Int, val width: Double, val height: Double, val label: String, val material: String, val rotatable: Boolean, val edge: JsonElement)
    private class Stock(val id: Int, val width: Double, val height: Double, val label: String, val material: String, var left: Int)
    private class Placed(val part: Part, val x: Double, val width: Double, val height: Double, val rotated: Boolean)
    private class Strip(val y: Double, val height: Double, val items: MutableList<Placed> = mutableListOf()) {
        var used = 0.0
    }
    private class Sheet(val stock: Stock, val strips: MutableList<Strip> = mutableListOf())
    private class Options(val kerf: Double, val trim: Double)

    fun solve(request: JsonObject): JsonObject {
        val configuration = request.getValue("configuration").jsonObject
        val options = Options(configuration.double("cutThickness"), configuration.double("minTrimDimension"))
        val grain = configuration.getValue("considerOrientation").jsonPrimitive.content == "true"
        val parts = rows(request, "panels").flatMap { row ->
            val part = Part(row.int("id"), row.double("width"), row.double("height"), row.text("label"), row.text("material"),
                !grain || row.int("orientation") == 0, row["edge"] ?: JsonNull)
            List(row.int("count")) { part }
        }.sortedWith(compareByDescending<Part> { maxOf(it.width, it.height) }.thenByDescending { it.width * it.height })
        fun stocks() = rows(request, "stockPanels").map {
            Stock(it.int("id"), it.double("width"), it.double("height"), it.text("label"), it.text("material"), it.int("count"))
        }
        val single = configuration.getValue("useSingleStockUnit").jsonPrimitive.content == "true"
        // With a single stock unit, the one stock row that places the most parts on the fewest sheets.
        val (sheets, noFit) = if (single) stocks().map { only -> pack(parts, stocks().filter { it.id == only.id }, options) }
            .maxWithOrNull(compareBy<Pair<List<Sheet>, List<Pair<Part, String>>>> { -it.second.size }.thenBy { -it.first.size })
            ?: (emptyList<Sheet>() to parts.map { it to "NOT_PLACED" })
        else pack(parts, stocks(), options)
        return answer(sheets, noFit, options)
    }

    private fun pack(parts: List<Part>, stocks: List<Stock>, options: Options): Pair<List<Sheet>, List<Pair<Part, String>>> {
        val sheets = mutableListOf<Sheet>()
        val noFit = mutableListOf<Pair<Part, String>>()
        for (part in parts) {
            if (sheets.any { it.stock.material == part.material && place(it, part, options) }) continue
            val matching = stocks.filter { it.material == part.material }
            val opened = matching.firstOrNull { it.left > 0 && fits(it, part, options, part.rotatable) }
            if (opened != null) {
                opened.left -= 1
                sheets += Sheet(opened).also { place(it, part, options) }
                continue
            }
            noFit += part to when {
                matching.isEmpty() -> "NO_MATCHING_MATERIAL"
                matching.any { fits(it, part, options, part.rotatable) } -> "NOT_PLACED"
                matching.any { fits(it, part, options, true) } -> "GRAIN_DIRECTION_RESTRICTED"
                else -> "PART_TOO_LARGE"
            }
        }
        return sheets to noFit
    }

    private fun turns(part: Part, rotatable: Boolean) =
        listOf(Triple(part.width, part.height, false)) + if (rotatable && part.width != part.height) listOf(Triple(part.height, part.width, true)) else emptyList()

    private fun fits(stock: Stock, part: Part, options: Options, rotatable: Boolean) =
        turns(part, rotatable).any { (w, h) -> w <= stock.width - 2 * options.trim && h <= stock.height - 2 * options.trim }

    private fun place(sheet: Sheet, part: Part, options: Options): Boolean {
        val innerWidth = sheet.stock.width - 2 * options.trim
        for (strip in sheet.strips) for ((w, h, rotated) in turns(part, part.rotatable)) {
            val x = strip.used + if (strip.items.isEmpty()) 0.0 else options.kerf
            if (h <= strip.height && x + w <= innerWidth) {
                strip.items += Placed(part, options.trim + x, w, h, rotated)
                strip.used = x + w
                return true
            }
        }
        val last = sheet.strips.lastOrNull()
        val y = last?.let { it.y + it.height + options.kerf } ?: options.trim
        for ((w, h, rotated) in turns(part, part.rotatable)) {
            if (w <= innerWidth && y + h <= sheet.stock.height - options.trim) {
                sheet.strips += Strip(y, h).also { it.items += Placed(part, options.trim, w, h, rotated); it.used = w }
                return true
            }
        }
        return false
    }

    private class Tile(val id: Int, val x: Double, val y: Double, val width: Double, val height: Double) {
        var children = false
        var part: Placed? = null
    }

    private class Layout(stock: Stock) {
        val tiles = mutableListOf(Tile(1, 0.0, 0.0, stock.width, stock.height))
        val cuts = mutableListOf<JsonObject>()

        /** Cuts [tile] across at [at]; the second piece starts [gap] further on. Returns both pieces. */
        fun split(tile: Tile, horizontal: Boolean, at: Double, gap: Double): Pair<Tile?, Tile?> {
            val start = if (horizontal) tile.y else tile.x
            val end = start + if (horizontal) tile.height else tile.width
            if (at <= start || at >= end) return if (at <= start) null to tile else tile to null
            fun piece(from: Double, to: Double) = if (to - from <= 0) null else
                (if (horizontal) Tile(tiles.size + 1, tile.x, from, tile.width, to - from) else Tile(tiles.size + 1, from, tile.y, to - from, tile.height)).also { tiles += it }
            val first = piece(start, at)
            val second = piece(at + gap, end)
            tile.children = true
            cuts += buildJsonObject {
                put("x1", if (horizontal) tile.x else at); put("y1", if (horizontal) at else tile.y)
                put("x2", if (horizontal) tile.x + tile.width else at); put("y2", if (horizontal) at else tile.y + tile.height)
                put("originalWidth", tile.width); put("originalHeight", tile.height)
                put("cutCoord", at); put("horizontal", horizontal); put("originalTileId", tile.id)
                put("child1TileId", first?.id); put("child2TileId", second?.id)
            }
            return first to second
        }
    }

    private fun answer(sheets: List<Sheet>, noFit: List<Pair<Part, String>>, options: Options): JsonObject {
        val bandTotals = mutableMapOf<String, Double>()
        var totalCuts = 0
        var totalUsed = 0.0
        var totalArea = 0.0
        var totalCutLength = 0.0
        val mosaics = sheets.map { sheet ->
            val layout = Layout(sheet.stock)
            var rest: Tile? = layout.tiles[0]
            val trim = options.trim
            rest = rest?.let { layout.split(it, false, trim, 0.0).second }
            rest = rest?.let { layout.split(it, false, sheet.stock.width - trim, 0.0).first }
            rest = rest?.let { layout.split(it, true, trim, 0.0).second }
            rest = rest?.let { layout.split(it, true, sheet.stock.height - trim, 0.0).first }
            for (strip in sheet.strips) {
                val (stripTile, below) = layout.split(rest ?: break, true, strip.y + strip.height, options.kerf)
                rest = below
                var row = stripTile
                for (item in strip.items) {
                    val (cell, right) = layout.split(row ?: break, false, item.x + item.width, options.kerf)
                    row = right
                    val piece = cell?.let { layout.split(it, true, strip.y + item.height, options.kerf).first }
                    piece?.part = item
                }
            }
            val bands = mutableMapOf<String, Double>()
            val placed = sheet.strips.flatMap { it.items }
            placed.forEach { item ->
                (item.part.edge as? JsonObject)?.forEach { (side, name) ->
                    val band = (name as? kotlinx.serialization.json.JsonPrimitive)?.takeIf { it.isString }?.content ?: return@forEach
                    val length = if (side == "top" || side == "bottom") item.part.width else item.part.height
                    bands[band] = (bands[band] ?: 0.0) + length
                    bandTotals[band] = (bandTotals[band] ?: 0.0) + length
                }
            }
            val used = placed.sumOf { it.width * it.height }
            val area = sheet.stock.width * sheet.stock.height
            val cutLength = layout.cuts.sumOf { it.double("x2") - it.double("x1") + it.double("y2") - it.double("y1") }
            totalCuts += layout.cuts.size; totalUsed += used; totalArea += area; totalCutLength += cutLength
            buildJsonObject {
                put("tiles", JsonArray(layout.tiles.map { tile ->
                    val item = tile.part
                    buildJsonObject {
                        put("id", tile.id); put("width", tile.width); put("height", tile.height); put("x", tile.x); put("y", tile.y)
                        put("final", item != null); put("label", item?.part?.label); put("edge", item?.part?.edge ?: JsonNull)
                        put("rotated", item?.rotated ?: false)
                        put("requestObjId", item?.part?.id ?: if (tile.id == 1) sheet.stock.id else null)
                        put("hasChildren", tile.children)
                    }
                }))
                put("cuts", JsonArray(layout.cuts))
                put("stockLabel", sheet.stock.label); put("material", sheet.stock.material)
                put("usedArea", used); put("usedAreaRatio", used / area); put("wastedArea", area - used); put("cutLength", cutLength)
                put("nbrFinalPanels", placed.size)
                put("nbrWastedPanels", layout.tiles.count { !it.children && it.part == null })
                put("requestStockId", sheet.stock.id)
                put("edgeBands", JsonObject(bands.mapValues { kotlinx.serialization.json.JsonPrimitive(it.value) }))
                put("panels", panels(placed.map { it.part }))
            }
        }
        return buildJsonObject {
            put("mosaics", JsonArray(mosaics))
            put("noFitPanels", JsonArray(noFit.groupBy { it }.map { (key, copies) -> panel(key.first, copies.size, key.second) }))
            put("panels", panels(sheets.flatMap { sheet -> sheet.strips.flatMap { strip -> strip.items.map { it.part } } }))
            put("usedStockPanels", JsonArray(sheets.groupBy { it.stock }.map { (stock, used) ->
                buildJsonObject {
                    put("width", stock.width); put("height", stock.height); put("count", used.size); put("label", stock.label)
                    put("material", stock.material); put("requestObjId", stock.id); put("id", stock.id)
                }
            }))
            put("totalNbrCuts", totalCuts)
            put("totalUsedAreaRatio", if (totalArea > 0) totalUsed / totalArea else 0.0)
            put("totalWastedArea", totalArea - totalUsed)
            put("totalUsedArea", totalUsed)
            put("totalCutLength", totalCutLength)
            put("edgeBands", JsonObject(bandTotals.mapValues { kotlinx.serialization.json.JsonPrimitive(it.value) }))
        }
    }

    private fun panels(parts: List<Part>) = JsonArray(parts.groupBy { it }.map { (part, copies) -> panel(part, copies.size, null) })

    private fun panel(part: Part, count: Int, reason: String?) = buildJsonObject {
        put("width", part.width); put("height", part.height); put("count", count); put("label", part.label)
        put("material", part.material); put("requestObjId", part.id); put("id", part.id); put("reasonCode", reason)
    }

    private fun rows(request: JsonObject, key: String) = (request[key] as? JsonArray).orEmpty().map { it.jsonObject }
        .filter { it["enabled"]?.jsonPrimitive?.content != "false" }
    private fun JsonObject.double(key: String) = getValue(key).jsonPrimitive.content.toDouble()
    private fun JsonObject.int(key: String) = getValue(key).jsonPrimitive.int
    private fun JsonObject.text(key: String) = get(key)?.jsonPrimitive?.content.orEmpty()
}
