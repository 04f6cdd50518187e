/*
 * Holds the board's size and derives the band between the two rows and each row's vertical extent
 * from it.
 */
package com.mimetor.mimetor

/**
 * Shared vertical geometry for the fixed two-row layout.
 */
data class BoardMetrics(
    val width: Float,
    val height: Float,
    val cellWidth: Float,
    val drawBottom: Float,
    val blowTop: Float,
) {
    val sustainTop: Float
        get() = drawBottom

    val sustainBottom: Float
        get() = blowTop

    val sustainHeight: Float
        get() = blowTop - drawBottom

    /**
     * Row 0 is the top row, and every other row number is treated as the bottom row.
     */
    fun rowTop(row: Int): Float = if (row == 0) 0f else blowTop

    fun rowBottom(row: Int): Float = if (row == 0) drawBottom else height
}
