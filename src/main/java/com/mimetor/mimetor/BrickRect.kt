/*
 * One key's cell number and its edges in layout coordinates.
 */
package com.mimetor.mimetor

internal data class BrickRect(
    val cell: Int,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
)
