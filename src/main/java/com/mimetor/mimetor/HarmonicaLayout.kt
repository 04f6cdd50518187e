/*
 * Holds one layout's draw and blow rows; all lists the draws first, then the blows.
 */
package com.mimetor.mimetor

/** The draw and blow notes of one harmonica layout. */
data class HarmonicaLayout(
    val draw: List<HarmonicaNote>,
    val blow: List<HarmonicaNote>,
) {
    val all: List<HarmonicaNote> = draw + blow
}
