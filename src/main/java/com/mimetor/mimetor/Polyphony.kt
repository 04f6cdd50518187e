/*
 * Lists the voice-count choices, each with the symbol shown for it.
 */
package com.mimetor.mimetor

// Number of voices; a null limit means unbounded.
enum class Polyphony(val limit: Int?, val displayName: String) {
    One(1, "1"),
    Two(2, "2"),
    Three(3, "3"),
    Four(4, "4"),
    Five(5, "5"),
    Unlimited(null, "\u221E"),
}
