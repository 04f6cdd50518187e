package com.mimetor.mimetor

import kotlin.math.pow

/** A harmonica reed-hole note: which hole it belongs to and what it sounds at. */
data class HarmonicaNote(
    /** Hole 1..10 (left to right). */
    val hole: Int,
    /** Draw = inhaling; blow = exhaling. */
    val isDraw: Boolean,
    /** Pitch class label (C, D, E, ...). */
    val label: String,
    /** Concert MIDI note, e.g. 60 = middle C. */
    val midi: Int,
) {
    /** A4 = 440 Hz equal temperament. */
    val frequencyHz: Float = (440.0 * 2.0.pow((midi - 69) / 12.0)).toFloat()
}
