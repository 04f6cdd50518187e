/*
 * Lists the selectable tones, each with its shown label; declaration order sets their ordinals.
 */
package com.mimetor.mimetor

/** Tones and their names. */
enum class Tone(val displayName: String) {
    Synth1("Synth 1"),
    Synth2("Synth 2"),
    Synth3("Synth 3"),
    Harmonica("Harmonica"),
    Violin("Violin"),
    Cello("Cello"),
    Harpsichord("Harpsichord"),
    Guitar("Guitar"),
    BassGuitar("Bass guitar"),
    Glockenspiel("Glockenspiel"),
}
