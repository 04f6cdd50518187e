/*
 * Splits a rectangle into twenty tooth cells and the lines that outline them, for drawing and for
 * hit testing. A band centred vertically, whose height comes from toothOverlap, holds one slanted
 * edge in each of ten equal columns. teethPolygons and teethSegments both take their coordinates
 * from teethBand and toothEnds, so the drawn lines and the hit areas always match. teethCellAt
 * rebuilds the polygons on every call and checks each one with pointInPolygon.
 */
package com.mimetor.mimetor

// Columns from this one on slant the other way.
private const val TOOTH_SLANT_FLIP = 6

/** The tooth band split into its cells: one above and one below the slant in each of the ten columns. */
fun teethPolygons(width: Float, height: Float, toothOverlap: Float): List<TeethPolygon> {
    // A zero or negative width or height gives no cells, so teethCellAt then returns null.
    val band = teethBand(width, height, toothOverlap) ?: return emptyList()
    val cells = mutableListOf<TeethPolygon>()
    repeat(HarmonicaNotes.COLUMNS) { i ->
        val left = i * band.cellWidth
        val right = (i + 1) * band.cellWidth
        val (leftY, rightY) = toothEnds(i, band)
        // The top cell ends at the slant, and the bottom cell, numbered i + 10, starts there, so
        // the two cells share that edge.
        cells += TeethPolygon(i, listOf(
            LacePoint(left, 0f), LacePoint(right, 0f), LacePoint(right, rightY), LacePoint(left, leftY),
        ))
        cells += TeethPolygon(i + HarmonicaNotes.COLUMNS, listOf(
            LacePoint(left, leftY), LacePoint(right, rightY), LacePoint(right, height), LacePoint(left, height),
        ))
    }
    return cells
}

/** The lines drawn over it: cell edges, and the slant in each column. */
fun teethSegments(width: Float, height: Float, toothOverlap: Float): List<LaceSegment> {
    val band = teethBand(width, height, toothOverlap) ?: return emptyList()
    val segments = mutableListOf<LaceSegment>()
    // Cell walls, full height, between neighbouring columns.
    for (i in 1 until HarmonicaNotes.COLUMNS) {
        val x = i * band.cellWidth
        segments += LaceSegment(LacePoint(x, 0f), LacePoint(x, height))
    }
    // The slanted tooth edge across each column.
    repeat(HarmonicaNotes.COLUMNS) { i ->
        val left = i * band.cellWidth
        val right = (i + 1) * band.cellWidth
        val (leftY, rightY) = toothEnds(i, band)
        segments += LaceSegment(LacePoint(left, leftY), LacePoint(right, rightY))
    }
    return segments
}

/** 0-9 top row, 10-19 bottom; null outside the set. */
fun teethCellAt(x: Float, y: Float, width: Float, height: Float, toothOverlap: Float): Int? {
    // Cells are tested in the order they were built, with the top cell before the bottom one in
    // each column, so a point claimed by two polygons returns the earlier cell.
    teethPolygons(width, height, toothOverlap).forEach { candidate ->
        if (pointInPolygon(x, y, candidate.points)) {
            return candidate.cell
        }
    }
    return null
}

private fun teethBand(width: Float, height: Float, toothOverlap: Float): TeethBand? {
    if (width <= 0f || height <= 0f) return null
    val cellWidth = width / HarmonicaNotes.COLUMNS
    // Overlap is clamped to 0-1 and the band to the full height. Example: width 500, height 200
    // and overlap 0.5 give cellWidth 50 and a band 50 high, running from y 75 to y 125.
    val bandHeight = (cellWidth * 2f * toothOverlap.coerceIn(0f, 1f))
        .coerceAtMost(height)
    val middle = height / 2f
    return TeethBand(cellWidth, middle - bandHeight / 2f, middle + bandHeight / 2f)
}

// The y of the slant at a column's left and right edge.
private fun toothEnds(col: Int, band: TeethBand): Pair<Float, Float> {
    val left: Float
    val right: Float
    // Columns 0-5 run from the band top on the left to the band bottom on the right, and columns
    // 6-9 run the other way.
    if (col < TOOTH_SLANT_FLIP) {
        left = band.bandTop; right = band.bandBottom      // \
    } else {
        left = band.bandBottom; right = band.bandTop      // /
    }
    return left to right
}
