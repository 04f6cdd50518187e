/*
 * Splits a width-by-height area into twenty key outlines, ten above and ten below a zigzag lace
 * line across the middle, and tests points against them. laceBoard sets the scale, and drawKey,
 * blowKey and laceSegments all place their corners through px and laceDiamond, so the key edges
 * and the drawn lace line up. Each diamond is split along its cut between one upper and one lower
 * key. For example, diamond 3 is shared by cell 2 and cell 13. Nothing is cached, so every call
 * rebuilds the board from the size.
 */
package com.mimetor.mimetor

fun laceBoard(width: Float, height: Float): LaceBoard {
    // A zero or negative width gives a zero cell width, so no keys or segments are built. For
    // width 1000, cellWidth is 100 and halfDiamond 50, so each diamond is 100 wide and 100 tall.
    val cellWidth = if (width <= 0f) 0f else width / HarmonicaNotes.COLUMNS
    return LaceBoard(
        width = width,
        height = height,
        cellWidth = cellWidth,
        midY = height / 2f,
        halfDiamond = cellWidth / 2f
    )
}

fun lacePolygons(width: Float, height: Float): List<LacePolygon> {
    val board = laceBoard(width, height)
    // Both checks are needed, because a positive width with zero height still gives a non-zero
    // cell width.
    if (board.cellWidth <= 0f || height <= 0f) return emptyList()

    val drawTop = 0f
    val blowBottom = height
    return buildList {
        // Cells are added in pairs per column: drawKey cells 0 to 9 reach the top edge, and
        // blowKey cells 10 to 19 reach the bottom edge. Column 3 gives cells 3 and 13.
        for (i in 0 until HarmonicaNotes.COLUMNS) {
            add(LacePolygon(i, drawKey(board, i, drawTop)))
            add(LacePolygon(i + HarmonicaNotes.COLUMNS, blowKey(board, i, blowBottom)))
        }
    }
}

fun laceSegments(width: Float, height: Float): List<LaceSegment> {
    val board = laceBoard(width, height)
    if (board.cellWidth <= 0f || height <= 0f) return emptyList()

    val segments = mutableListOf<LaceSegment>()
    // These are the flat parts of the lace on the midline: from the left edge to diamond 1, across
    // column 6 between diamonds 5 and 7, and from diamond 9 to the right edge.
    segments.add(LaceSegment(board.px(0f, 0f), board.px(0.5f, 0f)))
    segments.add(LaceSegment(board.px(5.5f, 0f), board.px(6.5f, 0f)))
    segments.add(LaceSegment(board.px(9.5f, 0f), board.px(10f, 0f)))

    // Neighbouring diamonds share a corner at half columns, so the lace is continuous. For
    // example, diamond 1's east corner and diamond 2's west corner are both at column 1.5.
    for (n in 1..5) segments.addAll(diamondX(board, n, slash = true))
    for (n in 7..9) segments.addAll(diamondX(board, n, slash = false))
    return segments
}

/**
 * Returns null when no key contains the point or the size is degenerate. If more than one outline
 * claims the point, the earlier one in the list wins.
 */
fun laceCellAt(x: Float, y: Float, width: Float, height: Float): Int? {
    return lacePolygons(width, height)
        .firstOrNull { pointInPolygon(x, y, it.points) }
        ?.cell
}

fun pointInPolygon(x: Float, y: Float, points: List<LacePoint>): Boolean {
    if (points.size < 3) return false
    var inside = false
    // Starting j at the last index makes the first edge tested the closing edge, from the last
    // point back to the first.
    var j = points.lastIndex
    // Ray casting; the small epsilon avoids dividing by zero on horizontal edges.
    for (i in points.indices) {
        val pi = points[i]
        val pj = points[j]
        // The half-open y comparison counts an edge only when its ends lie on opposite sides of y,
        // so a vertex on the ray is not counted twice. Each crossing flips the even-odd result.
        val crosses = ((pi.y > y) != (pj.y > y)) &&
            x < (pj.x - pi.x) * (y - pi.y) / (pj.y - pi.y + 0.0000001f) + pi.x
        if (crosses) inside = !inside
        j = i
    }
    return inside
}

fun closestPointOnPolygon(x: Float, y: Float, points: List<LacePoint>): LacePoint {
    // A point inside the outline comes back unchanged. Otherwise the nearest point on any edge,
    // including the closing edge, is chosen.
    if (pointInPolygon(x, y, points)) return LacePoint(x, y)

    // The list must not be empty, since first() throws on an empty list. A one-point list returns
    // that point.
    var best = points.first()
    var bestDistance = Float.MAX_VALUE
    var j = points.lastIndex
    for (i in points.indices) {
        val candidate = closestPointOnSegment(x, y, points[j], points[i])
        val dx = candidate.x - x
        val dy = candidate.y - y
        // Squared distance is enough for comparing, and the strict less-than keeps the earlier
        // edge on ties.
        val distance = dx * dx + dy * dy
        if (distance < bestDistance) {
            bestDistance = distance
            best = candidate
        }
        j = i
    }
    return best
}

private fun closestPointOnSegment(x: Float, y: Float, a: LacePoint, b: LacePoint): LacePoint {
    val abx = b.x - a.x
    val aby = b.y - a.y
    val lengthSquared = abx * abx + aby * aby
    // A zero-length edge, such as a repeated point, returns that point and avoids dividing by
    // zero.
    if (lengthSquared == 0f) return a
    // t is the point's projection as a fraction along a to b, clamped to the ends. For a=(0,0),
    // b=(10,0) and the point (15,3), t is 150/100 = 1.5, clamped to 1, giving (10,0).
    val t = (((x - a.x) * abx + (y - a.y) * aby) / lengthSquared).coerceIn(0f, 1f)
    return LacePoint(a.x + abx * t, a.y + aby * t)
}

private fun diamondX(board: LaceBoard, n: Int, slash: Boolean): List<LaceSegment> {
    val d = laceDiamond(board, n.toFloat())
    // With slash set, the west-south and east-north sides are drawn, and the cut joins their
    // midpoints. Otherwise the west-north and south-east sides are drawn, with the cut joining
    // their midpoints.
    return if (slash) {
        listOf(
            LaceSegment(d.west, d.south),
            LaceSegment(d.east, d.north),
            LaceSegment(d.swCut, d.neCut)
        )
    } else {
        listOf(
            LaceSegment(d.west, d.north),
            LaceSegment(d.south, d.east),
            LaceSegment(d.nwCut, d.seCut)
        )
    }
}

/**
 * Diamond n is centred on column n at the midline and reaches half a column left and right and one
 * halfDiamond up and down. Each cut point lies halfway along one side.
 */
private fun laceDiamond(board: LaceBoard, n: Float): LaceDiamond {
    return LaceDiamond(
        north = board.px(n, -1f),
        south = board.px(n, 1f),
        west = board.px(n - 0.5f, 0f),
        east = board.px(n + 0.5f, 0f),
        swCut = board.px(n - 0.25f, 0.5f),
        neCut = board.px(n + 0.25f, -0.5f),
        nwCut = board.px(n - 0.25f, -0.5f),
        seCut = board.px(n + 0.25f, 0.5f)
    )
}

/**
 * Each outline goes from the column's two top corners back along the lace, right to left. Columns
 * 0 to 4 take the north-west part of diamond col+1 cut off by its cut, and columns 7 to 9 take the
 * north-east part of diamond col.
 */
private fun drawKey(board: LaceBoard, col: Int, top: Float): List<LacePoint> {
    val leftX = col * board.cellWidth
    val rightX = (col + 1) * board.cellWidth

    return when (col) {
        0 -> {
            val d = laceDiamond(board, 1f)
            listOf(
                LacePoint(leftX, top),
                LacePoint(rightX, top),
                d.north,
                d.neCut,
                d.swCut,
                d.west,
                board.px(0f, 0f)
            )
        }
        in 1..4 -> {
            val d = laceDiamond(board, col + 1f)
            listOf(
                LacePoint(leftX, top),
                LacePoint(rightX, top),
                d.north,
                d.neCut,
                d.swCut,
                d.west,
                board.px(col.toFloat(), -1f)
            )
        }
        // Columns 5 and 6 contain no cut diamond. Their lower edge follows the flat midline
        // between 5.5 and 6.5 and the facing sides of diamonds 5 and 7.
        5 -> listOf(
            LacePoint(leftX, top),
            LacePoint(rightX, top),
            board.px(6f, 0f),
            board.px(5.5f, 0f),
            board.px(5f, -1f)
        )
        6 -> listOf(
            LacePoint(leftX, top),
            LacePoint(rightX, top),
            board.px(7f, -1f),
            board.px(6.5f, 0f),
            board.px(6f, 0f)
        )
        in 7..8 -> {
            val d = laceDiamond(board, col.toFloat())
            listOf(
                LacePoint(leftX, top),
                LacePoint(rightX, top),
                board.px(col + 1f, -1f),
                d.east,
                d.seCut,
                d.nwCut,
                d.north
            )
        }
        else -> {
            val d = laceDiamond(board, 9f)
            listOf(
                LacePoint(leftX, top),
                LacePoint(rightX, top),
                board.px(10f, 0f),
                d.east,
                d.seCut,
                d.nwCut,
                d.north
            )
        }
    }
}

/**
 * Columns 1 to 5 take the south-east part of diamond col, and columns 6 to 8 the south-west part
 * of diamond col+1. Columns 0 and 9 follow only a diamond side and a flat end piece.
 */
private fun blowKey(board: LaceBoard, col: Int, bottom: Float): List<LacePoint> {
    val leftX = col * board.cellWidth
    val rightX = (col + 1) * board.cellWidth

    return when (col) {
        0 -> listOf(
            board.px(0f, 0f),
            board.px(0.5f, 0f),
            board.px(1f, 1f),
            LacePoint(rightX, bottom),
            LacePoint(leftX, bottom)
        )
        in 1..4 -> {
            // Draw key col-1 holds the other part of this diamond, so the two keys meet exactly
            // along its cut.
            val d = laceDiamond(board, col.toFloat())
            listOf(
                d.south,
                d.swCut,
                d.neCut,
                d.east,
                board.px(col + 1f, 1f),
                LacePoint(rightX, bottom),
                LacePoint(leftX, bottom)
            )
        }
        5 -> {
            val d = laceDiamond(board, 5f)
            listOf(
                d.south,
                d.swCut,
                d.neCut,
                d.east,
                board.px(6f, 0f),
                LacePoint(rightX, bottom),
                LacePoint(leftX, bottom)
            )
        }
        6 -> {
            val d = laceDiamond(board, 7f)
            listOf(
                board.px(6f, 0f),
                d.west,
                d.nwCut,
                d.seCut,
                d.south,
                LacePoint(rightX, bottom),
                LacePoint(leftX, bottom)
            )
        }
        in 7..8 -> {
            val d = laceDiamond(board, col + 1f)
            listOf(
                board.px(col.toFloat(), 1f),
                d.west,
                d.nwCut,
                d.seCut,
                d.south,
                LacePoint(rightX, bottom),
                LacePoint(leftX, bottom)
            )
        }
        else -> listOf(
            board.px(9f, 1f),
            board.px(9.5f, 0f),
            board.px(10f, 0f),
            LacePoint(rightX, bottom),
            LacePoint(leftX, bottom)
        )
    }
}
