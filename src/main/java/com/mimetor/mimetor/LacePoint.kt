/*
 * One point in board coordinates, for the lace and teeth outlines and their seams.
 */
package com.mimetor.mimetor

data class LacePoint(val x: Float, val y: Float)
