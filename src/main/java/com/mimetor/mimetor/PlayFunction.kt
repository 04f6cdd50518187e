/*
 * The two play functions, each with a label for display.
 *
 * Pure functions that turn touch state into sounding notes on a board of 20 cells, with draw cells
 * 0-9 and blow cells 10-19. Nothing is stored here, so callers must feed the previous stack,
 * latched set, breaths and recency stamps back in on each update. Stacks are kept oldest first,
 * and polyphonicCells reads them newest first to pick voices up to a limit. In melody mode,
 * updateMelodyRecency stamps the pointers and melodyActiveRow uses those stamps to choose one row.
 */
package com.mimetor.mimetor

enum class PlayFunction(val displayName: String) {
    Melody("Melody"),
    Chord("Chord")
}

// Draw La = cell 5, Draw Ti = cell 6.
private const val DRAW_LA = 5
private const val DRAW_TI = 6

// Geometry for the board: two rows of cells split by the sustain bar.
fun boardMetrics(width: Float, height: Float, sustainBarWidth: Float): BoardMetrics {
    // A non-positive width gives zero-width cells; otherwise ten cells span the width, e.g. width
    // 1000 gives a cellWidth of 100.
    val cellWidth = if (width <= 0f) 0f else width / HarmonicaNotes.COLUMNS
    // The sustain bar is up to two cell widths tall, scaled by
    // sustainBarWidth and capped at the board's height.
    val sustainHeight =
        if (width <= 0f || height <= 0f) 0f
        else (cellWidth * 2f * sustainBarWidth.coerceIn(0f, 1f))
            .coerceIn(0f, height)
    // The two rows split the remaining height equally: with cellWidth 100, sustainBarWidth 0.5 and
    // height 600, sustainHeight is 100 and rowHeight is 250, so the band runs from 250 to 350.
    val rowHeight = (height - sustainHeight) / 2f
    return BoardMetrics(
        width = width,
        height = height,
        cellWidth = cellWidth,
        drawBottom = rowHeight,
        blowTop = rowHeight + sustainHeight,
    )
}

// While sustain is held, covered notes accumulate; releasing it clears them.
fun updateSustainedNotes(
    previous: Set<Int>,
    covered: Set<Int>,
    sustainHeld: Boolean,
): Set<Int> = if (sustainHeld) previous + covered else emptySet()

// The notes sounding: those covered plus those latched by sustain.
fun heldNotes(covered: Set<Int>, latched: Set<Int>): Set<Int> =
    covered + latched

// The cells of one row only; no row yields no cells.
fun cellsOnRow(cells: Set<Int>, row: BreathRow?): Set<Int> {
    if (row == null) return emptySet()
    return cells.filterTo(mutableSetOf()) { cellBreath(it) == row }
}

// Which breath a cell belongs to: cells 0-9 draw, 10-19 blow, others none.
fun cellBreath(index: Int): BreathRow? = when (index) {
    in 0 until HarmonicaNotes.COLUMNS -> BreathRow.Draw
    in HarmonicaNotes.COLUMNS until HarmonicaNotes.CELL_COUNT -> BreathRow.Blow
    else -> null
}

// The breath of a pointer from the rows its cells lie on; spanning both
// rows settles to blow. No cell on either row returns null.
fun pointerBreath(cells: Set<Int>): BreathRow? {
    var draw = false
    var blow = false
    for (cell in cells) {
        when (cellBreath(cell)) {
            BreathRow.Draw -> draw = true
            BreathRow.Blow -> blow = true
            null -> {}
        }
    }
    return when {
        draw && blow -> BreathRow.Blow
        blow -> BreathRow.Blow
        draw -> BreathRow.Draw
        else -> null
    }
}

// Melodies: the row currently being voiced. When pointers cover both rows,
// the most recently stamped pointer leads, with ties settling to blow.
fun melodyActiveRow(
    cellsByPointer: Map<Int, Set<Int>>,
    recencyByPointer: Map<Int, Long>,
): BreathRow? {
    if (cellsByPointer.isEmpty()) return null
    // Rows are judged over all pointers together, and recency only matters when both rows are
    // touched.
    val allCells = cellsByPointer.values.flatten().toSet()
    val hasDraw = allCells.any { cellBreath(it) == BreathRow.Draw }
    val hasBlow = allCells.any { cellBreath(it) == BreathRow.Blow }
    if (!hasDraw && !hasBlow) return null
    if (!hasDraw) return BreathRow.Blow
    if (!hasBlow) return BreathRow.Draw
    // A missing stamp counts as 0. On equal stamps a blow pointer outranks a non-blow one, since
    // false sorts before true, e.g. draw pointer 1 and blow pointer 2 both stamped 3 picks pointer
    // 2.
    val newest = cellsByPointer.keys.maxWithOrNull { a, b ->
        compareValues(recencyByPointer[a] ?: 0L, recencyByPointer[b] ?: 0L)
            .takeIf { it != 0 }
            ?: compareValues(
                pointerBreath(cellsByPointer.getValue(a)) == BreathRow.Blow,
                pointerBreath(cellsByPointer.getValue(b)) == BreathRow.Blow,
            )
    } ?: return null
    // If the newest pointer has cells on neither row, the result falls back to blow.
    return pointerBreath(cellsByPointer.getValue(newest)) ?: BreathRow.Blow
}

// Melodies: all touched cells on the active row; empty when there is no
// active row.
fun melodyActiveCells(
    cellsByPointer: Map<Int, Set<Int>>,
    recencyByPointer: Map<Int, Long>,
): Set<Int> {
    val active = melodyActiveRow(cellsByPointer, recencyByPointer) ?: return emptySet()
    return cellsByPointer.values.flatten().filterTo(mutableSetOf()) {
        cellBreath(it) == active
    }
}

// Notes still covered keep their order; newly covered notes join at the
// end in ascending order. Oldest first.
fun updateNoteStack(previous: List<Int>, covered: Set<Int>): List<Int> {
    // E.g. previous [4, 2, 7] with covered {2, 7, 9, 3} gives carried [2, 7] and newly played [3,
    // 9], so the result is [2, 7, 3, 9]; notes no longer covered drop out.
    val carried = previous.filter { it in covered }
    val newlyPlayed = covered.filter { it !in carried.toSet() }.sorted()
    return carried + newlyPlayed
}

// Orders the held cells farthest first, so the nearest end on top of the
// stack; ties keep their previous order, then fall back to the cell index.
fun updateCenteredStack(
    previous: List<Int>,
    held: Set<Int>,
    distanceByCell: Map<Int, Float>,
): List<Int> {
    val priorRank = previous.withIndex().associate { it.value to it.index }
    val byDistance =
        compareByDescending<Int> { distanceByCell[it] ?: Float.POSITIVE_INFINITY }
    val byHistory =
        byDistance.then(compareBy<Int> { priorRank[it] ?: Int.MAX_VALUE })
    val ranked = byHistory.thenBy { it }
    return held.sortedWith(ranked)
}

// The newest `limit` notes of the stack, optionally restricted to one row
// and with the Draw La / Draw Ti clash resolved.
fun polyphonicCells(
    stackOldestFirst: List<Int>,
    limit: Int,
    row: BreathRow?,
    resolveDrawLaTi: Boolean = false,
): Set<Int> {
    // Reversing gives newest first, so take(limit) keeps the most recent notes; filtering before
    // take means off-row or dropped cells don't use up the limit.
    val onRow = stackOldestFirst.asReversed().asSequence().let { newest ->
        if (row == null) newest else newest.filter { cellBreath(it) == row }
    }
    val withoutDrawLaTi =
        if (resolveDrawLaTi) dropDrawLaTiClash(onRow) else onRow
    return withoutDrawLaTi.take(limit).toSet()
}

// Draw La and Draw Ti don't sound together: the newer of the two is kept
// and the older one is dropped.
private fun dropDrawLaTiClash(newestFirst: Sequence<Int>): Sequence<Int> {
    // blocked holds the partner of whichever of the pair comes first newest-first, e.g. [6, 5, 3]
    // keeps 6, blocks 5 and yields [6, 3].
    var blocked: Int? = null
    return newestFirst.filter { cell ->
        if (cell == blocked) {
            false
        } else {
            when (cell) {
                DRAW_LA -> blocked = DRAW_TI
                DRAW_TI -> blocked = DRAW_LA
            }
            true
        }
    }
}

// Melodies: a pointer's recency stamp resets to `nextStamp` when it newly
// goes down or its breath changes; otherwise it keeps its previous stamp.
// Also returns each pointer's current breath.
fun updateMelodyRecency(
    previousBreath: Map<Int, BreathRow?>,
    previousRecency: Map<Int, Long>,
    cellsByPointer: Map<Int, Set<Int>>,
    newlyDown: Set<Int>,
    nextStamp: Long,
): Pair<Map<Int, Long>, Map<Int, BreathRow?>> {
    val recency = LinkedHashMap<Int, Long>()
    val breaths = LinkedHashMap<Int, BreathRow?>()
    // Only pointers in cellsByPointer get entries, so lifted pointers drop out of both maps.
    for ((id, cells) in cellsByPointer) {
        val breath = pointerBreath(cells)
        breaths[id] = breath
        val arrived = id in newlyDown
        // A pointer with no previous breath compares as null, so a pointer first seen on a row
        // counts as changed.
        val breathChanged = previousBreath[id] != breath
        recency[id] = when {
            arrived || breathChanged -> nextStamp
            else -> previousRecency[id] ?: nextStamp
        }
    }
    return recency to breaths
}
