/*
 * A straight seam line from start to end, built by brickSegments.
 */
package com.mimetor.mimetor

internal data class BrickSegment(
    val start: BrickPoint,
    val end: BrickPoint,
)
