/*
 * Unit checks of the pure helpers behind the board's functions: which breath row Melody follows,
 * how recency stamps change, how note stacks are ordered, how polyphony trims them, how sustain
 * latches notes, and how the board is measured. In these fixtures cells 0 to 9 are draw, 10 to 19
 * are blow and 20 belongs to neither row. Each helper takes maps and sets and returns new ones, so
 * each case stands alone.
 */
package com.mimetor.mimetor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules Melody, Chord, Polyphony and Sustain rest on. */
class PlayFunctionTest {
    /**
     * Cell 3 is on the draw row and cell 13 on the blow row; finger maps are keyed by pointer id.
     */
    private val draw = setOf(3)
    private val blow = setOf(13)

    @Test
    fun melodyRowFollowsTheNewestPointerAndTiesGoToBlow() {
        val fingers = mapOf(1 to draw, 2 to blow)
        // Recency maps a pointer to a stamp, and the larger stamp is newer: pointer 1 at 5 beats
        // pointer 2 at 4, and equal stamps go to blow.
        assertEquals(BreathRow.Draw, melodyActiveRow(fingers, mapOf(1 to 5L, 2 to 4L)))
        assertEquals(BreathRow.Blow, melodyActiveRow(fingers, mapOf(1 to 4L, 2 to 5L)))
        assertEquals(BreathRow.Blow, melodyActiveRow(fingers, mapOf(1 to 3L, 2 to 3L)))
        // One row touched: recency does not matter.
        assertEquals(BreathRow.Draw, melodyActiveRow(mapOf(1 to draw, 2 to setOf(7)), mapOf(2 to 9L)))
        assertNull(melodyActiveRow(emptyMap(), emptyMap()))
        // Pointer 2's stamp of 2 is newer, so only its blow cells sound.
        assertEquals(setOf(13), melodyActiveCells(fingers, mapOf(1 to 1L, 2 to 2L)))
        // A pointer spanning both rows counts as blow.
        assertEquals(BreathRow.Blow, pointerBreath(setOf(3, 13)))
        assertNull(pointerBreath(setOf(20)))
    }

    @Test
    fun recencyStampsArrivalsAndBreathChangesOnly() {
        // Stamp 7 goes to pointer 2, whose breath changed, and to pointer 4, which just went down;
        // pointer 1 keeps 4 because its breath stayed the same.
        val (recency, breaths) = updateMelodyRecency(
            previousBreath = mapOf(1 to BreathRow.Draw, 2 to BreathRow.Draw, 3 to BreathRow.Blow),
            previousRecency = mapOf(1 to 4L, 2 to 5L, 3 to 6L),
            cellsByPointer = mapOf(1 to draw, 2 to blow, 4 to blow),
            newlyDown = setOf(4),
            nextStamp = 7L,
        )
        // 1 stayed on draw, 2 crossed to blow, 4 arrived; 3 lifted and drops out.
        assertEquals(mapOf(1 to 4L, 2 to 7L, 4 to 7L), recency)
        assertEquals(mapOf(1 to BreathRow.Draw, 2 to BreathRow.Blow, 4 to BreathRow.Blow), breaths)
    }

    @Test
    fun noteStacksKeepOrderAndAppendNewNotes() {
        // Cells still down keep their order and 4 is dropped; the new cells 3 and 9 are appended
        // in ascending order, not in the set's order.
        assertEquals(listOf(2, 7, 3, 9), updateNoteStack(listOf(4, 2, 7), setOf(2, 7, 9, 3)))
        // Farthest first; equal distances keep their previous order, then the cell index.
        val distances = mapOf(1 to 5f, 2 to 0f, 3 to 0f, 4 to 0f)
        // Cell 1, at distance 5, comes first; cells 3 and 2, both at 0, keep their old order; cell
        // 4, new and at 0, follows them.
        assertEquals(listOf(1, 3, 2, 4), updateCenteredStack(listOf(3, 2), setOf(1, 2, 3, 4), distances))
    }

    @Test
    fun polyphonyTakesTheNewestNotesOnTheRow() {
        val stack = listOf(12, 1, 15, 2)
        // The newest notes are at the end of the stack, so with a limit of 2 and no row, 15 and 2
        // are taken.
        assertEquals(setOf(2, 15), polyphonicCells(stack, 2, null))
        // Off-row notes do not use up the limit.
        assertEquals(setOf(2, 1), polyphonicCells(stack, 2, BreathRow.Draw))
    }

    @Test
    fun drawLaAndDrawTiNeverSoundTogether() {
        // With the flag on, draw cells 5 and 6 exclude each other: here the newest, 6, is kept and
        // 5 is skipped, so only two of the three slots fill; in the next case 5 is newest and 6 is
        // skipped.
        assertEquals(setOf(6, 3), polyphonicCells(listOf(3, 5, 6), 3, BreathRow.Draw, true))
        assertEquals(setOf(5, 4), polyphonicCells(listOf(6, 4, 5), 3, BreathRow.Draw, true))
        // Without the flag, the pair sounds together.
        assertEquals(setOf(5, 6), polyphonicCells(listOf(5, 6), 2, BreathRow.Draw))
    }

    @Test
    fun sustainLatchesCoveredNotesWhileHeldAndClearsOnRelease() {
        // While sustain is held, newly covered cell 4 joins latched cell 3; heldNotes adds the
        // current touch, 8; releasing sustain empties the latch whatever is still covered.
        val latched = updateSustainedNotes(setOf(3), setOf(4), sustainHeld = true)
        assertEquals(setOf(3, 4), latched)
        assertEquals(setOf(3, 4, 8), heldNotes(setOf(8), latched))
        assertEquals(emptySet<Int>(), updateSustainedNotes(latched, setOf(4), sustainHeld = false))
    }

    @Test
    fun boardMetricsPutTheSustainBandBetweenEqualRows() {
        // From the values: a 1000-wide board gives 100 per column, and with 0.5 on a 600-high
        // board the band runs from 250 to 350, leaving rows of 250 on either side; with 0 the band
        // closes at 300.
        assertEquals(BoardMetrics(1000f, 600f, 100f, 250f, 350f), boardMetrics(1000f, 600f, 0.5f))
        assertEquals(BoardMetrics(1000f, 600f, 100f, 300f, 300f), boardMetrics(1000f, 600f, 0f))
        // A zero-width board gives a zero-height band.
        assertEquals(0f, boardMetrics(0f, 600f, 0.5f).sustainHeight)
        // The band is capped at the board's height.
        assertEquals(BoardMetrics(1000f, 50f, 100f, 0f, 50f), boardMetrics(1000f, 50f, 1f))
    }
}
