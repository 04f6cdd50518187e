/*
 * Holds the C-major Richter harmonica as two 10-note rows and retunes it into other keys and
 * modes. forKey maps every prototype note through retuned. ionianDegree finds the note's scale
 * degree in C, the pitch moves by the mode's offset for that degree plus the key's pitch class,
 * and degreeLabel spells the result from the display key's letter. Each call builds a fresh layout
 * and leaves the prototype rows as they are.
 */
package com.mimetor.mimetor

/**
 * The 2×10 harmonica-note lattice: a C-major Richter prototype, retuned per key and mode by
 * [forKey].
 */
object HarmonicaNotes {
    const val ROWS = 2
    const val COLUMNS = 10
    const val CELL_COUNT = ROWS * COLUMNS

    /**
     * Row 0 is the draw row and row 1 the blow row, matching the order of all. For example,
     * cellIndex(1, 3) = 13, which is blow hole 4.
     */
    fun cellIndex(row: Int, col: Int): Int = row * COLUMNS + col

    private fun note(hole: Int, isDraw: Boolean, label: String, midi: Int) =
        HarmonicaNote(hole, isDraw, label, midi)

    val draw = listOf(
        note(1, true, "D", 62),
        note(2, true, "G", 67),
        note(3, true, "B", 71),
        note(4, true, "D", 74),
        note(5, true, "F", 77),
        note(6, true, "A", 81),
        note(7, true, "B", 83),
        note(8, true, "D", 86),
        note(9, true, "F", 89),
        note(10, true, "A", 93),
    )
    val blow = listOf(
        note(1, false, "C", 60),
        note(2, false, "E", 64),
        note(3, false, "G", 67),
        note(4, false, "C", 72),
        note(5, false, "E", 76),
        note(6, false, "G", 79),
        note(7, false, "C", 84),
        note(8, false, "E", 88),
        note(9, false, "G", 91),
        note(10, false, "C", 96),
    )
    val all: List<HarmonicaNote> = draw + blow

    val inC: HarmonicaLayout = HarmonicaLayout(draw = draw, blow = blow)

    private val IONIAN_INTERVALS = intArrayOf(0, 2, 4, 5, 7, 9, 11)
    /**
     * This table is indexed by pitch class. A 0 marks a pitch outside C major; any other value is
     * the 1-based degree. For example, index 4 (E) gives 3.
     */
    private val IONIAN_PC_TO_DEGREE = intArrayOf(1, 0, 2, 0, 3, 4, 0, 5, 0, 6, 0, 7)
    private val LETTER_NAMES = arrayOf("C", "D", "E", "F", "G", "A", "B")
    private val NATURAL_PITCH_CLASSES = intArrayOf(0, 2, 4, 5, 7, 9, 11)

    /**
     * Re-derive the layout for ([key], [mode]) from the C-Ionian prototype, spelling the labels
     * from [displayKey].
     */
    fun forKey(
        key: TonicSpelling,
        mode: HarmonicaMode = HarmonicaMode.Ionian,
        displayKey: TonicSpelling = key,
    ): HarmonicaLayout {
        return HarmonicaLayout(
            draw = draw.map { it.retuned(key, mode, displayKey) },
            blow = blow.map { it.retuned(key, mode, displayKey) },
        )
    }

    private fun HarmonicaNote.retuned(
        key: TonicSpelling,
        mode: HarmonicaMode,
        displayKey: TonicSpelling,
    ): HarmonicaNote {
        val degree = ionianDegree(midi)
        // Removes the Ionian offset, adds the mode's offset, then transposes by the key. For
        // example, E 64 (degree 3) in D Dorian gives 64 - 4 + 3 + 2 = 65.
        val target = midi - IONIAN_INTERVALS[degree - 1] + mode.interval(degree) + key.pitchClass
        return copy(label = degreeLabel(displayKey, mode, degree), midi = target)
    }

    private fun ionianDegree(midi: Int): Int {
        val pitchClass = Math.floorMod(midi, 12)
        // Every prototype note is in C major, so this throw fires only if the prototype tables
        // change.
        return IONIAN_PC_TO_DEGREE[pitchClass].takeIf { it != 0 }
            ?: throw IllegalArgumentException("Prototype note $midi is not in C Ionian")
    }

    private fun degreeLabel(key: TonicSpelling, mode: HarmonicaMode, degree: Int): String {
        // The letter steps forward from the display key's letter by the degree and wraps after B.
        // For example, from F (3), degree 7 lands on E (2).
        val letterIndex = Math.floorMod(key.letterIndex + degree - 1, 7)
        val naturalPc = NATURAL_PITCH_CLASSES[letterIndex]
        val targetPc = Math.floorMod(key.pitchClass + mode.interval(degree), 12)
        var delta = targetPc - naturalPc
        // Folds the difference into -6..6 so that a spelling across the octave stays small. For
        // Cb, the target is 11 on natural 0, and 11 - 12 = -1 gives b.
        if (delta > 6) delta -= 12
        if (delta < -6) delta += 12
        val suffix = when (delta) {
            -2 -> "bb"
            -1 -> "b"
            0 -> ""
            1 -> "#"
            2 -> "##"
            else -> ""
        }
        return LETTER_NAMES[letterIndex] + suffix
    }
}
