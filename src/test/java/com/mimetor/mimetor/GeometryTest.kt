package com.mimetor.mimetor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Each board geometry's hit test, on a 1000 x 600 board (cells 100 wide). */
class GeometryTest {
    @Test
    fun brickKeysFollowTheirSeams() {
        // 22 units of 50: draw keys 0 and 9 are three units wide, blow keys 15 and 16 too.
        assertEquals(0, brickCellAt(140f, 100f, 1100f, 600f))
        assertEquals(1, brickCellAt(150f, 100f, 1100f, 600f))
        assertEquals(11, brickCellAt(140f, 400f, 1100f, 600f))
        assertEquals(15, brickCellAt(600f, 500f, 1100f, 600f))
        // The centre line belongs to the blow row; the far edges to nothing.
        assertEquals(10, brickCellAt(10f, 300f, 1100f, 600f))
        assertNull(brickCellAt(1100f, 100f, 1100f, 600f))
        assertNull(brickCellAt(10f, 10f, 0f, 600f))
        assertEquals(18, brickSegments(1100f, 600f).size)
    }

    @Test
    fun laceKeysMeetAlongTheDiamondCuts() {
        assertEquals(2, laceCellAt(250f, 50f, 1000f, 600f))
        assertEquals(12, laceCellAt(250f, 550f, 1000f, 600f))
        // Diamond 1 is split by its cut between draw key 0 and blow key 1.
        assertEquals(0, laceCellAt(90f, 290f, 1000f, 600f))
        assertEquals(11, laceCellAt(110f, 310f, 1000f, 600f))
        // Columns 5 and 6 meet the flat midline.
        assertEquals(5, laceCellAt(580f, 295f, 1000f, 600f))
        assertEquals(15, laceCellAt(580f, 305f, 1000f, 600f))
        assertNull(laceCellAt(50f, 50f, 1000f, 0f))
    }

    @Test
    fun teethSlantFlipsAtColumnSix() {
        // A band 100 high from 250 to 350; column 0 slants down to the right, column 6 up.
        assertEquals(0, teethCellAt(90f, 320f, 1000f, 600f, 0.5f))
        assertEquals(10, teethCellAt(10f, 280f, 1000f, 600f, 0.5f))
        assertEquals(6, teethCellAt(610f, 320f, 1000f, 600f, 0.5f))
        assertEquals(16, teethCellAt(690f, 320f, 1000f, 600f, 0.5f))
        assertEquals(19, teethCellAt(950f, 590f, 1000f, 600f, 0.5f))
        assertNull(teethCellAt(50f, 50f, 0f, 600f, 0.5f))
    }
}
