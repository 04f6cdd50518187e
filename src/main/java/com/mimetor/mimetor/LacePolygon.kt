/*
 * A key's cell number with its outline, closed from last point to first.
 */
package com.mimetor.mimetor

data class LacePolygon(
    val cell: Int,
    val points: List<LacePoint>
)
