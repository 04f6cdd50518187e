/*
 * Checks HarmonicaNotes.forKey on worked keys (labels, MIDI numbers and frequencies per hole) and
 * HarmonicaMode's tonic helpers: the order of a mode's menu, enharmonic lookups by name, and
 * respelling when the mode changes.
 */
package com.mimetor.mimetor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** Retuning the C prototype, and the tonics each mode offers. */
class HarmonicaNotesTest {
    @Test
    fun forKeyRetunesAndSpellsEveryHole() {
        val dDorian = HarmonicaNotes.forKey(HarmonicaMode.Dorian.tonicNamed("D"), HarmonicaMode.Dorian)
        assertEquals(listOf("D", "F", "A", "D", "F", "A", "D", "F", "A", "D"), dDorian.blow.map { it.label })
        // D Dorian's blow holes start at MIDI 62 and climb by 3, 4 and 5 semitones in each group
        // of three.
        assertEquals(listOf(62, 65, 69, 74, 77, 81, 86, 89, 93, 98), dDorian.blow.map { it.midi })
        assertEquals(listOf("E", "A", "C", "E", "G", "B", "C", "E", "G", "B"), dDorian.draw.map { it.label })
        val bFlat = HarmonicaNotes.forKey(HarmonicaMode.Ionian.tonicNamed("Bb"))
        assertEquals(listOf("C", "F", "A", "C", "Eb", "G", "A", "C", "Eb", "G"), bFlat.draw.map { it.label })
        // Bb is 440 Hz times 2^(1/12), about 466.16.
        assertEquals(466.16f, bFlat.blow[0].frequencyHz, 0.01f)
        val fSharp = HarmonicaNotes.forKey(HarmonicaMode.Ionian.tonicNamed("F#"))
        assertEquals(listOf("F#", "A#", "C#"), fSharp.blow.take(3).map { it.label })
        // The prototype stays in C.
        assertEquals("C", HarmonicaNotes.blow[0].label)
        // Draw hole 6 of the C prototype sounds at 880 Hz, so half of it is 440.
        assertEquals(440f, HarmonicaNotes.draw[5].frequencyHz / 2f, 0.01f)
    }

    @Test
    fun menuListsTonicsDownFromTheNaturalOneFlatsFirst() {
        assertEquals(
            listOf("B", "Bb", "A", "Ab", "G", "Gb", "F#", "F", "E", "Eb", "D", "Db", "C"),
            HarmonicaMode.Ionian.menuTonics().map { it.name },
        )
        assertEquals("A", HarmonicaMode.Aeolian.naturalTonic.name)
        // Cb and E# are offered only by the modes that list them; in Ionian, tonicNamed("E#")
        // throws instead of returning null.
        assertEquals(11, HarmonicaMode.Lydian.tonicNamed("Cb").pitchClass)
        assertEquals(5, HarmonicaMode.Locrian.tonicNamed("E#").pitchClass)
        assertThrows(NoSuchElementException::class.java) { HarmonicaMode.Ionian.tonicNamed("E#") }
    }

    @Test
    fun modeChangeKeepsTheTonicsPitch() {
        val fSharp = HarmonicaMode.Ionian.tonicNamed("F#")
        assertEquals("F#", HarmonicaMode.Dorian.spellingFor(fSharp).name)
        assertEquals("Gb", HarmonicaMode.Lydian.spellingFor(fSharp).name)
        // Phrygian lists A# before Bb, but the previous name is kept.
        assertEquals("Bb", HarmonicaMode.Phrygian.spellingFor(HarmonicaMode.Ionian.tonicNamed("Bb")).name)
    }
}
