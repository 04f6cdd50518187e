/*
 * Names the two key rows, draw above and blow below.
 */
package com.mimetor.mimetor

enum class BreathRow {
    Draw,
    Blow,
}
