/*
 * Checks cellKeyColor by its channels: draw cells 0 and 2 lean red, while draw cell 1 and blow
 * cell 10 lean green. Draw cell 2's channels also sum higher than draw cell 0's.
 */
package com.mimetor.mimetor

import org.junit.Assert.assertTrue
import org.junit.Test

class KeyColorTest {
    @Test
    fun drawKeysAreRedButTheFifthAndLightenWithTheDegree() {
        val drawD = cellKeyColor(0)
        val drawG = cellKeyColor(1)
        val drawB = cellKeyColor(2)
        val blowC = cellKeyColor(10)
        assertTrue(drawD.red > drawD.green && drawB.red > drawB.green)
        assertTrue(drawG.green > drawG.red && blowC.green > blowC.red)
        // B (degree 7) is lighter than D (degree 2).
        assertTrue(drawB.red + drawB.green + drawB.blue > drawD.red + drawD.green + drawD.blue)
    }
}
