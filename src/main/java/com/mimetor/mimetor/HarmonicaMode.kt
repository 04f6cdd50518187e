/*
 * Lists the seven diatonic modes as semitone offsets from each mode's own tonic.
 * HarmonicaNotes.forKey reads interval to retune its prototype, and tonic lookups for a mode are
 * handed to tonicCatalog.
 */
package com.mimetor.mimetor

/**
 * The seven diatonic modes, each an interval spelling — [intervals][HarmonicaMode.intervals] is a
 * semitone offset from that mode's own tonic to its 1st–7th degrees.
 */
enum class HarmonicaMode(val displayName: String, val intervals: IntArray) {
    /**
     * Each later mode is Ionian started on its next degree. For example, Dorian is Ionian read
     * from D: 2, 4, 5, 7, 9, 11, 12, each minus 2.
     */
    Ionian("Ionian (Major)", intArrayOf(0, 2, 4, 5, 7, 9, 11)),
    Dorian("Dorian", intArrayOf(0, 2, 3, 5, 7, 9, 10)),
    Phrygian("Phrygian", intArrayOf(0, 1, 3, 5, 7, 8, 10)),
    Lydian("Lydian", intArrayOf(0, 2, 4, 6, 7, 9, 11)),
    Mixolydian("Mixolydian", intArrayOf(0, 2, 4, 5, 7, 9, 10)),
    Aeolian("Aeolian (Minor)", intArrayOf(0, 2, 3, 5, 7, 8, 10)),
    Locrian("Locrian (Dim.)", intArrayOf(0, 1, 3, 5, 6, 8, 10)),
    ;

    /** [degree] is 1..7. */
    fun interval(degree: Int): Int = intervals[degree - 1]

    /**
     * The four tonic helpers each pass this mode to tonicCatalog and return its answer unchanged.
     */
    fun menuTonics(): List<TonicSpelling> = tonicCatalog.menu(this)

    fun tonicNamed(name: String): TonicSpelling = tonicCatalog.named(this, name)

    val naturalTonic: TonicSpelling get() = tonicCatalog.natural(this)

    fun spellingFor(previous: TonicSpelling): TonicSpelling = tonicCatalog.match(this, previous)
}
