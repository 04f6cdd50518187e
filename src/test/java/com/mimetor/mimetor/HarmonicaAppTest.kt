/*
 * Drives MainActivity end to end in a 1280 x 800 dp landscape configuration and checks what
 * reaches the synth by reading the lines that start with "synth " from standard output. Each test
 * first lets the splash pass, which also empties the captured output. It then picks menu choices,
 * injects touches on the node tagged BOARD_TAG, and compares either the captured lines or the set
 * of sounding cells replayed from them. Output goes to both the real console and a buffer during
 * each test, and the console is put back afterwards.
 */
package com.mimetor.mimetor

import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Each job through MainActivity, read off the synth stand-in's lines. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class HarmonicaAppTest {
    /**
     * The rule launches MainActivity itself, so every test starts on the splash screen with the
     * activity's own synth.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Read when the instance is built, so it is the stream in place before this test's capture;
     * restoreConsole puts it back.
     */
    private val console = System.out
    /**
     * Holds every byte printed during the test; passSplash and the pause test reset it so that
     * counting starts from a known point.
     */
    private val printed = ByteArrayOutputStream()

    @Before
    fun captureSynthLines() {
        // Autoflush is on, so each println lands in the buffer before the call that printed it
        // returns to the test.
        System.setOut(PrintStream(object : OutputStream() {
            override fun write(b: Int) {
                // Each byte goes to both sinks, which keeps the run's output visible while it is
                // recorded.
                console.write(b)
                printed.write(b)
            }
        }, true))
    }

    @After
    fun restoreConsole() {
        // Without this, the next test's console field would read this test's stream, and its
        // output would also pile into this test's buffer.
        System.setOut(console)
    }

    /**
     * Drops anything else that was printed, including the empty string left after the final
     * newline.
     */
    private fun synthLines() = printed.toString().lines().filter { it.startsWith("synth ") }

    /** The cells sounding now, replayed from the noteOn and noteOff lines. */
    private fun sounding(): Set<Int> {
        // A sorted set makes comparisons independent of call order, and replaying from the first
        // line gives the state after the last call; for example noteOn 3, noteOn 5, noteOff 3
        // leaves {5}.
        val on = sortedSetOf<Int>()
        for (line in synthLines()) {
            // Calls such as allNotesOff carry no argument, hence getOrNull; noteOn and noteOff are
            // read with !!, so a missing cell index there fails the test.
            val (call, arg) = line.removePrefix("synth ").split(" ").let { it[0] to it.getOrNull(1) }
            when (call) {
                "noteOn" -> on += arg!!.toInt()
                "noteOff" -> on -= arg!!.toInt()
                "allNotesOff" -> on.clear()
            }
        }
        return on
    }

    private fun passSplash() {
        // Moves the compose clock past the splash's delay so that its LaunchedEffect switches to
        // the play screen.
        rule.mainClock.advanceTimeBy(SPLASH_MILLIS)
        rule.waitForIdle()
        // Clears whatever start-up and the play screen's first effects printed, so assertions see
        // only what the test itself causes.
        printed.reset()
    }

    private fun pick(control: String, choice: String) {
        // Finds the button by its "title: " prefix, so it works whatever is chosen now; the choice
        // is then clicked by exact text and must be the only node with that text.
        rule.onNodeWithText("$control: ", substring = true).performClick()
        rule.onNodeWithText(choice).performClick()
        rule.waitForIdle()
    }

    private fun pressBackOnDialog() {
        // The dialog is not in the compose tree the rule searches, so back is sent to the latest
        // shown dialog on the UI thread.
        rule.runOnUiThread { ShadowDialog.getLatestDialog().onBackPressed() }
        rule.waitForIdle()
    }

    private fun touch(block: TouchInjectionScope.() -> Unit) {
        // Inside the block, positions, width and height are relative to the board node, not the
        // window.
        rule.onNodeWithTag(BOARD_TAG).performTouchInput(block)
        rule.waitForIdle()
    }

    /** One finger at a window point whose contact is [major] px long and upright, orientation 0. */
    private fun uprightFinger(action: Int, x: Float, y: Float, major: Float) {
        val finger = MotionEvent.PointerProperties().apply { toolType = MotionEvent.TOOL_TYPE_FINGER }
        val coords = MotionEvent.PointerCoords().apply {
            this.x = x
            this.y = y
            // Only the contact's size is set beyond its position: with touchMinor an eighth of
            // touchMajor, the contact is long and narrow along the axis that orientation 0 gives
            // it.
            touchMajor = major
            touchMinor = major / 8f
            pressure = 1f
        }
        val now = SystemClock.uptimeMillis()
        // Builds one pointer with no meta or button state, unit precision, device 0, no edge flags
        // and a touchscreen source; the down time and the event time are both now.
        val event = MotionEvent.obtain(
            now, now, action, 1, arrayOf(finger), arrayOf(coords), 0, 0, 1f, 1f, 0, 0,
            InputDevice.SOURCE_TOUCHSCREEN, 0,
        )
        // Goes to the window's decor view, so x and y are window coordinates, which is why callers
        // add the board's boundsInWindow offset.
        rule.runOnUiThread { rule.activity.window.decorView.dispatchTouchEvent(event) }
        rule.waitForIdle()
    }

    /** The middle of a cell's column, a quarter of the board from the top or the bottom. */
    private fun TouchInjectionScope.cell(cell: Int) =
        Offset((cell % 10 + 0.5f) * width / 10f, if (cell < 10) height / 4f else height * 3f / 4f)

    /**
     * Expected text of a retune line: every frequency of layout.all, in that order, to two
     * decimals; Locale.ROOT keeps the point from turning into a comma.
     */
    private fun retuneLine(layout: HarmonicaLayout) =
        "synth retune " + layout.all.joinToString(" ") { String.format(Locale.ROOT, "%.2f", it.frequencyHz) }

    @Test
    fun startShowsTheSplashThenThePlayScreen() {
        // Before the clock moves, only the splash with the app's name is composed.
        rule.onNodeWithText("Harmonica").assertExists()
        rule.onNodeWithTag(BOARD_TAG).assertDoesNotExist()
        passSplash()
        rule.onNodeWithTag(BOARD_TAG).assertExists()
        rule.onNodeWithText("Harmonica").assertDoesNotExist()
    }

    @Test
    fun touchingAKeySoundsItsCellAndLiftingReleasesIt() {
        passSplash()
        // cell(13) is column 3 in the lower quarter, at 3.5 / 10 of the width and 3 / 4 of the
        // height.
        touch { down(0, cell(13)) }
        assertEquals(listOf("synth noteOn 13"), synthLines())
        touch { up(0) }
        assertEquals(listOf("synth noteOn 13", "synth noteOff 13"), synthLines())
        // A long upright finger in column 3 reaches along the column, not into columns 2 and 4.
        val board = rule.onNodeWithTag(BOARD_TAG).fetchSemanticsNode().boundsInWindow
        // 35% of the width is the middle of column 3 and 75% of the height is the lower row, the
        // same spot as cell(13) but in window coordinates.
        val x = board.left + board.width * 0.35f
        val y = board.top + board.height * 0.75f
        // A major of width / 6 is longer than a column, which is width / 10.
        uprightFinger(MotionEvent.ACTION_DOWN, x, y, major = board.width / 6f)
        assertEquals(setOf(13), sounding())
        uprightFinger(MotionEvent.ACTION_UP, x, y, major = board.width / 6f)
        assertEquals(emptySet<Int>(), sounding())
    }

    @Test
    fun eachLayoutHitTestsWithItsOwnGeometry() {
        passSplash()
        // Two probes: one in column 1 near the top, which Brick's wide first key takes, and one
        // just above the middle of column 0, where the layouts' seams differ.
        val expected = mapOf(
            KeyboardLayout.Teeth to listOf(setOf(1), setOf(10)),
            KeyboardLayout.Lace to listOf(setOf(1), setOf(0)),
            KeyboardLayout.Brick to listOf(setOf(0), setOf(0)),
            KeyboardLayout.SustainBar to listOf(setOf(1), emptySet()),
            KeyboardLayout.SustainBarHidden to listOf(setOf(1), emptySet()),
        )
        // For each layout, each probe is pressed and released on its own, and the set sounding
        // while it is down is kept, so one assert labelled with the layout compares both probes.
        for ((layout, cells) in expected) {
            pick("Layout", layout.displayName)
            // Probe one is at 11.7% of the width, a quarter of the way down; probe two is at 3% of
            // the width and one hundredth of the width above the midline.
            val heard = listOf<TouchInjectionScope.() -> Offset>(
                { Offset(width * 0.117f, height / 4f) },
                { Offset(width * 0.03f, height / 2f - width * 0.01f) },
            ).map { probe ->
                touch { down(0, probe()) }
                val now = sounding()
                touch { up(0) }
                now
            }
            // An empty set means nothing sounded, as expected from the sustain layouts just above
            // the midline.
            assertEquals("$layout", cells, heard)
        }
    }

    @Test
    fun sustainBarLatchesNotesUntilAllFingersLift() {
        passSplash()
        pick("Layout", KeyboardLayout.SustainBar.displayName)
        // The board's centre is expected to hold sustain, so finger 1 plays cell 3 while finger 0
        // stays down.
        touch { down(0, center) }
        touch { down(1, cell(3)) }
        touch { up(1) }
        // Cell 3 keeps sounding after its finger lifts because sustain is still held.
        assertEquals(setOf(3), sounding())
        touch { up(0) }
        // Lifting the last finger clears the latched note.
        assertEquals(emptySet<Int>(), sounding())
    }

    @Test
    fun chordSoundsBothRowsWhileMelodySoundsOne() {
        passSplash()
        touch { down(0, cell(3)) }
        touch { down(1, cell(17)) }
        // In the default Melody function, only the row of the newer finger, the blow finger on 17,
        // sounds.
        assertEquals(setOf(17), sounding())
        touch { up(1); up(0) }
        pick("Function", PlayFunction.Chord.displayName)
        touch { down(0, cell(3)) }
        touch { down(1, cell(17)) }
        // With Chord chosen, the same two fingers sound both rows.
        assertEquals(setOf(3, 17), sounding())
    }

    @Test
    fun polyphonyOneKeepsTheNewestNote() {
        passSplash()
        pick("Polyphony", Polyphony.One.displayName)
        touch { down(0, cell(2)) }
        touch { down(1, cell(4)) }
        // With a limit of one, the second finger's cell 4 replaces cell 2.
        assertEquals(setOf(4), sounding())
    }

    @Test
    fun keyAndModeRetuneTheSynthAndKeepTheTonic() {
        passSplash()
        // The Labels switch is the only toggleable node; turning it on lets the test count note
        // names on the board.
        rule.onNode(isToggleable()).performClick()
        pick("Key", "F#")
        // The last line must be the retune for the F# Ionian layout.
        assertEquals(retuneLine(HarmonicaNotes.forKey(HarmonicaMode.Ionian.tonicNamed("F#"))), synthLines().last())
        // Lydian has no F#: the tonic keeps its pitch as Gb, and blow holes 1, 4, 7 and 10 say so.
        pick("Mode", HarmonicaMode.Lydian.displayName)
        // Lydian has no F#, so the Key button now shows the same pitch as Gb.
        rule.onNodeWithText("Key: Gb").assertExists()
        val gbLydian = HarmonicaNotes.forKey(HarmonicaMode.Lydian.tonicNamed("Gb"), HarmonicaMode.Lydian)
        assertEquals(retuneLine(gbLydian), synthLines().last())
        // This count works only because labels are still on from above, and because exact matching
        // does not count the "Key: Gb" button.
        rule.onAllNodesWithText("Gb").assertCountEquals(4)
    }

    @Test
    fun pickingAToneSetsItOnTheSynth() {
        passSplash()
        pick("Tone", Tone.Violin.displayName)
        // setTone is expected to print the tone's ordinal, not its name.
        assertEquals("synth setTone ${Tone.Violin.ordinal}", synthLines().last())
    }

    @Test
    fun labelsShowTheNoteNames() {
        passSplash()
        // With labels off, no node reads exactly "G"; the button's "Key: C" does not match.
        rule.onAllNodesWithText("G").assertCountEquals(0)
        rule.onNode(isToggleable()).performClick()
        // C harmonica: draw hole 2 and blow holes 3, 6 and 9.
        rule.onAllNodesWithText("G").assertCountEquals(4)
    }

    @Test
    fun creditsAndShareOpenAndClose() {
        passSplash()
        rule.onNodeWithText("Credits").performClick()
        rule.onNodeWithText("Programming").assertExists()
        // The credits must show a heading and a name, and both must disappear once back closes the
        // dialog.
        rule.onNodeWithText("Jordan Placeholder").assertExists()
        pressBackOnDialog()
        rule.onNodeWithText("Programming").assertDoesNotExist()
        rule.onNodeWithText("Share").performClick()
        rule.onNodeWithText("Scan to download").assertExists()
        // The QR image is found by part of its content description.
        rule.onNodeWithContentDescription("QR code", substring = true).assertExists()
        pressBackOnDialog()
        rule.onNodeWithText("Scan to download").assertDoesNotExist()
    }

    @Test
    fun pauseStopsTheSynthAndResumeSoundsTheHeldNoteAgain() {
        passSplash()
        touch { down(0, cell(5)) }
        // The reset after pressing cell 5 leaves only the lines that the lifecycle moves cause.
        printed.reset()
        // Going down to STARTED runs onPause and so synth.stop; going back to RESUMED runs
        // onResume and synth.start.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // After start, the held finger's cell is expected to be cleared and then sounded again.
        assertEquals(
            listOf("synth stop", "synth start", "synth allNotesOff", "synth noteOn 5"),
            synthLines(),
        )
        // DESTROYED runs onDestroy, whose synth.release must print the last line.
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        assertEquals("synth release", synthLines().last())
    }
}
