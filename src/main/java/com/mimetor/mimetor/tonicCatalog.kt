/*
 * Builds thirteen tonic spellings for each harmonica mode, each with a pitch class and a key
 * signature, and answers lookups for a tonic picker. The name lists are turned into TonicSpelling
 * values once, with signatures counted from 6 down to -6. menu orders the spellings for display,
 * natural finds the tonic with signature 0, and named and match pick a spelling by name or by
 * pitch class.
 */
package com.mimetor.mimetor

/**
 * The tonics offered for each harmonica mode, with their spelling and key
 * signature.
 */
internal object tonicCatalog {

    private val letterNames = arrayOf("C", "D", "E", "F", "G", "A", "B")
    private val naturalPitchClasses = intArrayOf(0, 2, 4, 5, 7, 9, 11)

    // Per mode, ordered by signature from 6 down to -6.
    private val namesByMode = mapOf(
        HarmonicaMode.Ionian     to listOf("F#", "B", "E", "A", "D", "G", "C", "F", "Bb", "Eb", "Ab", "Db", "Gb"),
        HarmonicaMode.Dorian     to listOf("G#", "C#", "F#", "B", "E", "A", "D", "G", "C", "F", "Bb", "Eb", "Ab"),
        HarmonicaMode.Phrygian   to listOf("A#", "D#", "G#", "C#", "F#", "B", "E", "A", "D", "G", "C", "F", "Bb"),
        HarmonicaMode.Lydian     to listOf("B", "E", "A", "D", "G", "C", "F", "Bb", "Eb", "Ab", "Db", "Gb", "Cb"),
        HarmonicaMode.Mixolydian to listOf("C#", "F#", "B", "E", "A", "D", "G", "C", "F", "Bb", "Eb", "Ab", "Db"),
        HarmonicaMode.Aeolian    to listOf("D#", "G#", "C#", "F#", "B", "E", "A", "D", "G", "C", "F", "Bb", "Eb"),
        HarmonicaMode.Locrian    to listOf("E#", "A#", "D#", "G#", "C#", "F#", "B", "E", "A", "D", "G", "C", "F"),
    )

    /**
     * Index i gets signature 6 - i, so the seventh name in each list, C for Ionian, has signature
     * 0.
     */
    private val byMode = namesByMode.mapValues { (_, names) ->
        names.mapIndexed { i, n ->
            spelling(n, 6 - i)
        }
    }

    /**
     * This mode's tonics, ordered by descending interval above the natural
     * tonic; on a tie, flat spellings come first.
     */
    fun menu(mode: HarmonicaMode): List<TonicSpelling> {
        val tonics = byMode.getValue(mode)
        val naturalPitch = natural(mode).pitchClass
        return tonics.sortedWith(
            compareByDescending<TonicSpelling> { ((it.pitchClass - naturalPitch) + 12) % 12 }
                .thenBy { if (it.signature < 0) 0 else 1 },
        )
    }

    /**
     * The name must be in this mode's list, or first throws NoSuchElementException.
     */
    fun named(mode: HarmonicaMode, name: String): TonicSpelling =
        byMode.getValue(mode).first { it.name == name }

    fun natural(mode: HarmonicaMode): TonicSpelling = byMode.getValue(mode).first { it.signature == 0 }

    /**
     * The spelling in [mode] with the previous tonic's pitch class, so the
     * picker's selection survives a mode change. The previous name is kept when
     * the mode has it; otherwise the first spelling of that pitch class is used.
     */
    fun match(mode: HarmonicaMode, previous: TonicSpelling): TonicSpelling {
        val candidates = byMode.getValue(mode).filter { it.pitchClass == previous.pitchClass }
        return candidates.firstOrNull { it.name == previous.name }
            ?: candidates.first()
    }

    private fun spelling(name: String, signature: Int): TonicSpelling {
        val letter = letterNames.indexOf(name.substring(0, 1))
        val accidental = when {
            name.endsWith("#") -> 1
            name.endsWith("b") -> -1
            else -> 0
        }
        // floorMod keeps the result in 0-11: Cb gives 0 - 1, which wraps to 11, and E# gives 4 + 1
        // = 5.
        val pitchClass = Math.floorMod(naturalPitchClasses[letter] + accidental, 12)
        return TonicSpelling(name, pitchClass, letter, signature)
    }
}
