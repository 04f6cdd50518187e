/*
 * One straight piece of the lace between two board points.
 */
package com.mimetor.mimetor

data class LaceSegment(
    val start: LacePoint,
    val end: LacePoint
)
