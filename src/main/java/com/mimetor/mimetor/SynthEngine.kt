/*
 * Wraps a native synthesizer instance, made from one frequency per voice and referenced by a
 * handle. Each call goes through to the native side only while the handle is nonzero, so after
 * release() every method does nothing.
 */
package com.mimetor.mimetor

class SynthEngine(
    frequenciesHz: FloatArray =
        HarmonicaNotes.all.map { it.frequencyHz }.toFloatArray(),
) {
    private var nativeHandle: Long = nativeCreate(frequenciesHz)

    companion object {
        const val VOICE_COUNT = 20

        // Loading here runs when the class is first initialized, which is before nativeCreate is
        // called in the constructor.
        init {
            System.loadLibrary("shenandoahsynth")
        }
    }

    fun start() {
        if (nativeHandle != 0L) nativeStart(nativeHandle)
    }

    fun stop() {
        if (nativeHandle != 0L) nativeStop(nativeHandle)
    }

    fun release() {
        val handle = nativeHandle
        // Zeroing the field before the native release means a repeated release() finds zero and
        // skips the call.
        nativeHandle = 0L
        if (handle != 0L) nativeRelease(handle)
    }

    fun noteOn(index: Int) {
        if (nativeHandle != 0L) nativeNoteOn(nativeHandle, index)
    }

    fun noteOff(index: Int) {
        if (nativeHandle != 0L) nativeNoteOff(nativeHandle, index)
    }

    fun allNotesOff() {
        if (nativeHandle != 0L) nativeAllNotesOff(nativeHandle)
    }

    fun retune(frequenciesHz: FloatArray) {
        // Throws IllegalArgumentException unless exactly 20 frequencies are given, even after
        // release.
        require(frequenciesHz.size == VOICE_COUNT)
        if (nativeHandle != 0L) nativeRetune(nativeHandle, frequenciesHz)
    }

    fun setTone(tone: Tone) {
        // The tone is passed as its ordinal, so reordering Tone changes what the native side
        // receives.
        if (nativeHandle != 0L) nativeSetTone(nativeHandle, tone.ordinal)
    }

    private external fun nativeCreate(frequenciesHz: FloatArray): Long
    private external fun nativeStart(handle: Long)
    private external fun nativeStop(handle: Long)
    private external fun nativeRelease(handle: Long)
    private external fun nativeNoteOn(handle: Long, index: Int)
    private external fun nativeNoteOff(handle: Long, index: Int)
    private external fun nativeAllNotesOff(handle: Long)
    private external fun nativeRetune(handle: Long, frequenciesHz: FloatArray)
    private external fun nativeSetTone(handle: Long, tone: Int)
}
