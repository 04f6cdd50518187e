package com.mimetor.mimetor

/** One tooth cell's hit polygon. */
data class TeethPolygon(val cell: Int, val points: List<LacePoint>)
