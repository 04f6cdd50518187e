/*
 * Computes the two-row brick layout of twenty keys: their rectangles, the seam lines between them,
 * and which key a point falls in. Rows split at half the height, and each row's seams come from a
 * 22-unit grid scaled to the given width. brickCellAt rebuilds the rectangles on every call, so it
 * needs only the current size. A zero or negative size yields no rectangles, no segments and no
 * hit.
 */
package com.mimetor.mimetor

internal const val BRICK_UNITS = 22

// Seam positions, in brick units, of the ten keys in the draw (top) and
// blow (bottom) rows.
internal val DRAW_SEAMS = intArrayOf(0, 3, 5, 7, 9, 11, 13, 15, 17, 19, BRICK_UNITS)
internal val BLOW_SEAMS = intArrayOf(0, 2, 4, 6, 8, 10, 13, 16, 18, 20, BRICK_UNITS)

// Width, in brick units, of each key of a row from left to right.
internal fun brickWeights(row: BreathRow): List<Int> = when (row) {
    // Each list holds the gaps between neighbouring entries of the matching seam array and sums to
    // 22, so changing one means changing the other.
    BreathRow.Draw -> listOf(3, 2, 2, 2, 2, 2, 2, 2, 2, 3)
    BreathRow.Blow -> listOf(2, 2, 2, 2, 2, 3, 3, 2, 2, 2)
}

internal fun brickRects(width: Float, height: Float): List<BrickRect> {
    if (width <= 0f || height <= 0f) return emptyList()

    val unit = width / BRICK_UNITS
    val centerY = height / 2f
    // Draw keys get cells 0 to 9 and blow keys 10 to 19, interleaved in the list. With width 220,
    // unit is 10 and draw key 0 spans 0 to 30. The last right edge is exactly width because the
    // last seam is BRICK_UNITS.
    return buildList(HarmonicaNotes.CELL_COUNT) {
        for (column in 0 until HarmonicaNotes.COLUMNS) {
            add(
                BrickRect(
                    cell = column,
                    left = DRAW_SEAMS[column] * unit,
                    top = 0f,
                    right = DRAW_SEAMS[column + 1] * unit,
                    bottom = centerY,
                ),
            )
            add(
                BrickRect(
                    cell = column + HarmonicaNotes.COLUMNS,
                    left = BLOW_SEAMS[column] * unit,
                    top = centerY,
                    right = BLOW_SEAMS[column + 1] * unit,
                    bottom = height,
                ),
            )
        }
    }
}

internal fun brickSegments(width: Float, height: Float): List<BrickSegment> {
    if (width <= 0f || height <= 0f) return emptyList()

    val unit = width / BRICK_UNITS
    val centerY = height / 2f
    return buildList(21) {
        add(
            BrickSegment(
                start = BrickPoint(0f, centerY),
                end = BrickPoint(width, centerY),
            ),
        )

        val drawInteriorSeams = DRAW_SEAMS.slice(1 until DRAW_SEAMS.lastIndex)
        val blowInteriorSeams = BLOW_SEAMS.slice(1 until BLOW_SEAMS.lastIndex)
        // Only seam 13 lies in both rows, so it becomes a single full-height line, while the other
        // seams stop at the centre line. This yields 1 + 9 + 8 = 18 segments.
        val fullHeightSeams = drawInteriorSeams.intersect(blowInteriorSeams.toSet())

        for (seam in drawInteriorSeams) {
            val x = seam * unit
            if (seam in fullHeightSeams) {
                add(BrickSegment(BrickPoint(x, 0f), BrickPoint(x, height)))
            } else {
                add(BrickSegment(BrickPoint(x, 0f), BrickPoint(x, centerY)))
            }
        }

        for (seam in blowInteriorSeams) {
            if (seam !in fullHeightSeams) {
                val x = seam * unit
                add(BrickSegment(BrickPoint(x, centerY), BrickPoint(x, height)))
            }
        }
    }
}

/**
 * Edges are half-open, so a point on a shared seam belongs to the key to its right or below.
 * Points with x equal to width or y equal to height give null.
 */
internal fun brickCellAt(x: Float, y: Float, width: Float, height: Float): Int? =
    brickRects(width, height).firstOrNull { rect ->
        x >= rect.left && x < rect.right && y >= rect.top && y < rect.bottom
    }?.cell
