/*
 * Enumerates the keyboard layouts, with flags for whether sustain keys exist, whether they carry
 * labels, and whether keys overlap as teeth.
 */
package com.mimetor.mimetor

/** The selectable keyboard layouts. */
enum class KeyboardLayout(
    val displayName: String,
    /** Whether the sustain keys are labeled. */
    val showSustainLabel: Boolean,
    /** Whether the layout has sustain keys. */
    val hasSustain: Boolean,
    /** Whether the keys overlap as teeth. [Teeth] only. */
    val hasToothOverlap: Boolean,
) {
    /**
     * SustainBar and SustainBarHidden differ only in showSustainLabel, and they are the only
     * layouts with sustain keys.
     */
    SustainBar("Sustain bar", showSustainLabel = true, hasSustain = true, hasToothOverlap = false),
    SustainBarHidden("Sus bar (hidden)", showSustainLabel = false, hasSustain = true, hasToothOverlap = false),
    Lace("Lace", showSustainLabel = false, hasSustain = false, hasToothOverlap = false),
    Brick("Brick", showSustainLabel = false, hasSustain = false, hasToothOverlap = false),
    /**
     * Teeth is the only layout with tooth overlap.
     */
    Teeth("Teeth", showSustainLabel = false, hasSustain = false, hasToothOverlap = true),
}
