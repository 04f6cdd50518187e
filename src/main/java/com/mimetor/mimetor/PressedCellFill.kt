/*
 * Fills the cells in sounding with the pressed color and returns null for every other cell.
 */
package com.mimetor.mimetor

import androidx.compose.ui.graphics.Color

private class PressedCellFill(
    private val sounding: Set<Int>,
    private val pressed: Color,
) : (Int) -> Color? {
    override fun invoke(cell: Int): Color? = if (cell in sounding) pressed else null
}
