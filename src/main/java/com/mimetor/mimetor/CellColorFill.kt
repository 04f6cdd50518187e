/*
 * Exposes cellKeyColor as a reusable (Int) -> Color cell fill.
 */
package com.mimetor.mimetor

import androidx.compose.ui.graphics.Color

private object CellColorFill : (Int) -> Color {
    override fun invoke(cell: Int): Color = cellKeyColor(cell)
}
