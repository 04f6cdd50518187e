package com.mimetor.mimetor

// Geometry of the teeth band: the cell width and the band's top and
// bottom edges.
internal data class TeethBand(
    val cellWidth: Float,
    val bandTop: Float,
    val bandBottom: Float,
)
