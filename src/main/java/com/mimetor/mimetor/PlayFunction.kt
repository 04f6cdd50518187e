/*
 * The two play functions, each with a label for display.
 */
package com.mimetor.mimetor

enum class PlayFunction(val displayName: String) {
    Melody("Melody"),
    Chord("Chord")
}
