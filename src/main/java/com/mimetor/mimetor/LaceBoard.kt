/*
 * Holds the board's scale; px turns a column position and a midline offset in halfDiamond units
 * into board coordinates.
 */
package com.mimetor.mimetor

data class LaceBoard(
    val width: Float,
    val height: Float,
    val cellWidth: Float,
    val midY: Float,
    val halfDiamond: Float
) {
    fun px(col: Float, yNorm: Float): LacePoint {
        return LacePoint(cellWidth * col, midY + halfDiamond * yNorm)
    }
}
