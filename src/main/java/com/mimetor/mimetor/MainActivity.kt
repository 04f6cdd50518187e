/*
 * The launcher activity. It owns the one SynthEngine and shows HarmonicaApp. The synth runs while
 * the activity is resumed, stops when it pauses, and is released when the activity is destroyed.
 */
package com.mimetor.mimetor

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    private lateinit var synth: SynthEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        synth = SynthEngine()
        setContent { HarmonicaApp(synth) }
    }

    override fun onResume() {
        super.onResume()
        synth.start()
    }

    override fun onPause() {
        synth.stop()
        super.onPause()
    }

    override fun onDestroy() {
        synth.release()
        super.onDestroy()
    }
}
