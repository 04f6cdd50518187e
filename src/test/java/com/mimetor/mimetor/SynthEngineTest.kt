/*
 * Checks that SynthEngine.retune accepts exactly 20 frequencies and throws
 * IllegalArgumentException for 19 or 21, the last case after release.
 */
package com.mimetor.mimetor

import org.junit.Assert.assertThrows
import org.junit.Test

class SynthEngineTest {
    @Test
    fun retuneRefusesAnyCountButTwenty() {
        val synth = SynthEngine()
        synth.retune(FloatArray(20) { 440f })
        assertThrows(IllegalArgumentException::class.java) { synth.retune(FloatArray(19)) }
        synth.release()
        assertThrows(IllegalArgumentException::class.java) { synth.retune(FloatArray(21)) }
    }
}
