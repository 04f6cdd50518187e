/*
 * Corners of one lace diamond, plus the midpoints of its four sides where its cuts end.
 */
package com.mimetor.mimetor

internal data class LaceDiamond(
    val north: LacePoint,
    val south: LacePoint,
    val west: LacePoint,
    val east: LacePoint,
    val swCut: LacePoint,
    val neCut: LacePoint,
    val nwCut: LacePoint,
    val seCut: LacePoint
)
