/*
 * Completes each cut of a mosaic with its parent tile, offset, direction and child tiles, working
 * out missing values from the cut line's ends and the kerf. Leaf detection reuses the result to
 * learn which tiles were split.
 */
package com.belsania.android.results

import com.belsania.android.data.model.Cut
import com.belsania.android.data.model.Mosaic
import com.belsania.android.data.model.Tile
import kotlin.math.abs

private fun Double.nearly(other: Double): Boolean = abs(this - other) < 1e-6

/**
 * A tile with zero or negative size never matches, so a child with no remaining area comes back
 * null.
 */
private fun Mosaic.findTile(x: Double, y: Double, width: Double, height: Double): Tile? =
    tiles.firstOrNull { tile ->
        width > 0 && height > 0 &&
            tile.x.nearly(x) && tile.y.nearly(y) &&
            tile.width.nearly(width) && tile.height.nearly(height)
    }

/** PDF 优先使用 Cut 自带信息；缺失时按切线与 kerf 推算父块和子块。 */
fun pdfCuts(mosaic: Mosaic, kerf: Double): List<Cut> = mosaic.cuts.map { cut ->
    if (cut.originalWidth != null && cut.originalHeight != null &&
        cut.cutCoord != null && cut.horizontal != null &&
        cut.originalTileId != null
    ) {
        // A cut that already has all five checked fields is kept as is, even if its child ids are
        // missing.
        return@map cut
    }
    // With no stored direction, equal x ends mean a vertical line, so axis true splits the width.
    val axis = cut.horizontal ?: cut.x1.nearly(cut.x2)
    // If no tile has the stored id, the parent is the smallest tile that spans the line's full
    // length with the line strictly inside it. If no tile fits, the cut is returned unchanged.
    val parent = mosaic.tiles.firstOrNull { it.id == cut.originalTileId } ?: mosaic.tiles.filter { tile ->
        if (axis) {
            tile.y.nearly(minOf(cut.y1, cut.y2)) &&
                tile.height.nearly(abs(cut.y2 - cut.y1)) &&
                cut.x1 > tile.x && cut.x1 < tile.x + tile.width
        } else {
            tile.x.nearly(minOf(cut.x1, cut.x2)) &&
                tile.width.nearly(abs(cut.x2 - cut.x1)) &&
                cut.y1 > tile.y && cut.y1 < tile.y + tile.height
        }
    }.minByOrNull { it.width * it.height } ?: return@map cut

    // Example: a parent at x 100 with a vertical line at x 400 gives offset 300, so the first
    // child is 300 wide. With kerf 4 and parent width 1000, the second child starts at 404 and is
    // 696 wide.
    val coordinate = cut.cutCoord ?: if (axis) cut.x1 - parent.x else cut.y1 - parent.y
    val child1 = if (axis) {
        mosaic.findTile(parent.x, parent.y, coordinate, parent.height)
    } else {
        mosaic.findTile(parent.x, parent.y, parent.width, coordinate)
    }
    val child2 = if (axis) {
        mosaic.findTile(parent.x + coordinate + kerf, parent.y, parent.width - coordinate - kerf, parent.height)
    } else {
        mosaic.findTile(parent.x, parent.y + coordinate + kerf, parent.width, parent.height - coordinate - kerf)
    }
    cut.copy(
        originalWidth = cut.originalWidth ?: parent.width,
        originalHeight = cut.originalHeight ?: parent.height,
        cutCoord = coordinate,
        horizontal = axis,
        originalTileId = parent.id,
        child1TileId = cut.child1TileId ?: child1?.id,
        child2TileId = cut.child2TileId ?: child2?.id,
    )
}

/** 返回没有子块、且为最终块或未被切割过的叶子块。 */
fun leafTiles(mosaic: Mosaic): List<Tile> {
    // A kerf of 0 is enough here because only parent ids are read.
    val parentIds = pdfCuts(mosaic, 0.0).mapNotNull { it.originalTileId }.toSet()
    return mosaic.tiles.filter { tile ->
        !tile.hasChildren && (tile.isFinal || tile.id !in parentIds)
    }
}
