/*
 * One point in layout coordinates, an end of a brick seam.
 */
package com.mimetor.mimetor

internal data class BrickPoint(val x: Float, val y: Float)
