/*
 * Holds one spelled tonic: name, pitch class, letter and key signature.
 */
package com.mimetor.mimetor

data class TonicSpelling(
    val name: String,
    val pitchClass: Int,
    val letterIndex: Int, // 0 C, 1 D, 2 E, 3 F, 4 G, 5 A, 6 B
    val signature: Int,
)
