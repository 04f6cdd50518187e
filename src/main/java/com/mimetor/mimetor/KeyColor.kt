/*
 * Colors the 20 prototype cells by their C-major degree. richterDegree turns a cell's label into
 * 1..7, which picks a lightness from DEGREE_LIGHTNESS. The draw flag then chooses a red or green
 * hue. The colors come from the C prototype, so they stay the same after forKey retuning.
 */
package com.mimetor.mimetor

import androidx.compose.ui.graphics.Color

/** Richter degree of a C-Ionian prototype label (see [HarmonicaNotes]). */
private fun richterDegree(label: String): Int = when (label) {
    "C" -> 1
    "D" -> 2
    "E" -> 3
    "F" -> 4
    "G" -> 5
    "A" -> 6
    "B" -> 7
    // Structural lookup of the C-Ionian prototype labels; a foreign label is a corrupted prototype.
    else -> throw IllegalStateException("Prototype label $label is not a C-major degree")
}

/** Lightness ladder for each degree (C=1 darkest .. B=7 lightest). */
private val DEGREE_LIGHTNESS = floatArrayOf(0.40f, 0.46f, 0.52f, 0.58f, 0.66f, 0.72f, 0.78f)

/**
 * The key's color for a cell of the C prototype: red for draws except the 5th degree, green
 * otherwise. Lightness rises with the degree.
 */
fun cellKeyColor(cell: Int): Color {
    val note = HarmonicaNotes.all[cell]
    val degree = richterDegree(note.label)
    // Draw hole 2 (G, degree 5) stays green. Cell 2, the draw B at degree 7, is red at lightness
    // 0.78.
    val red = note.isDraw && degree != 5
    val hue = if (red) 4f else 136f
    val lightness = DEGREE_LIGHTNESS[degree - 1]
    return Color.hsl(hue, 0.45f, lightness)
}
