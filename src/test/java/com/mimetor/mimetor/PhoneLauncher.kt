/*
 * The start command's host part, not a test. Robolectric, the phone's stand-in here, runs only
 * under a JUnit runner, so the README's run command hands this class to JUnitCore: it takes
 * MainActivity to resumed and lets the splash pass. The synth stand-in's lines on the output show
 * what the app does.
 */
package com.mimetor.mimetor

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w800dp-h400dp-land")
class PhoneLauncher {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The splash waits on the clock; the main looper then runs the play screen's frames.
        Thread.sleep(SPLASH_MILLIS)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SPLASH_MILLIS))
        println("MainActivity is ${activity.get().lifecycle.currentState}")
    }
}
