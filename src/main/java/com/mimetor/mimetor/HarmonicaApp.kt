/*
 * The app's root composable. It starts on the splash screen, which moves on to the play screen by
 * itself after SPLASH_MILLIS. The play screen keeps every choice the row of controls above the
 * board offers, hands them to HarmonicaScreen, and retunes the synth and sets its tone whenever the
 * key, the mode or the tone changes. Credits and Share open their dialogs.
 */
package com.mimetor.mimetor

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** How long the splash screen shows before the play screen. */
const val SPLASH_MILLIS = 1500L

/** Test tag of the play screen's board. */
const val BOARD_TAG = "board"

private val ScreenBackground = Color(0xFFF7F2E8)
private val LabelColor = Color(0xFF111111)

@Composable
fun HarmonicaApp(synth: SynthEngine) {
    var screen by remember { mutableStateOf(AppScreen.Splash) }
    MaterialTheme {
        when (screen) {
            AppScreen.Splash -> SplashScreen(onFinished = { screen = AppScreen.Play })
            AppScreen.Play -> PlayScreen(synth)
        }
    }
}

/** The app's name on the screen's background, until the delay has passed. */
@Composable
private fun SplashScreen(onFinished: () -> Unit) {
    LaunchedEffect(Unit) {
        delay(SPLASH_MILLIS)
        onFinished()
    }
    Box(Modifier.fillMaxSize().background(ScreenBackground), contentAlignment = Alignment.Center) {
        Text(
            stringResource(R.string.app_name),
            color = LabelColor,
            fontSize = 40.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * A row of controls above the board. At start the mode is Ionian with its natural tonic and the
 * tone is Tone's first entry; the rest are HarmonicaScreen's own defaults.
 */
@Composable
private fun PlayScreen(synth: SynthEngine) {
    var mode by remember { mutableStateOf(HarmonicaMode.Ionian) }
    var key by remember { mutableStateOf(HarmonicaMode.Ionian.naturalTonic) }
    var tone by remember { mutableStateOf(Tone.entries.first()) }
    var boardLayout by remember { mutableStateOf(KeyboardLayout.Teeth) }
    var function by remember { mutableStateOf(PlayFunction.Melody) }
    var polyphony by remember { mutableStateOf(Polyphony.Unlimited) }
    var showNoteLabels by remember { mutableStateOf(false) }
    var showCredits by remember { mutableStateOf(false) }
    var showShare by remember { mutableStateOf(false) }
    val layout = remember(key, mode) { HarmonicaNotes.forKey(key, mode) }
    LaunchedEffect(layout) { synth.retune(layout.all.map { it.frequencyHz }.toFloatArray()) }
    LaunchedEffect(tone) { synth.setTone(tone) }

    Column(Modifier.fillMaxSize().background(ScreenBackground)) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChoiceMenu("Key", key, mode.menuTonics(), { it.name }) { key = it }
            ChoiceMenu("Mode", mode, HarmonicaMode.entries, { it.displayName }) {
                // The tonic keeps its pitch in the new mode.
                key = it.spellingFor(key)
                mode = it
            }
            ChoiceMenu("Tone", tone, Tone.entries, { it.displayName }) { tone = it }
            ChoiceMenu("Layout", boardLayout, KeyboardLayout.entries, { it.displayName }) { boardLayout = it }
            ChoiceMenu("Function", function, PlayFunction.entries, { it.displayName }) { function = it }
            ChoiceMenu("Polyphony", polyphony, Polyphony.entries, { it.displayName }) { polyphony = it }
            Text("Labels", color = LabelColor)
            Switch(checked = showNoteLabels, onCheckedChange = { showNoteLabels = it })
            TextButton(onClick = { showCredits = true }) { Text("Credits") }
            TextButton(onClick = { showShare = true }) { Text("Share") }
        }
        HarmonicaScreen(
            synth = synth,
            layout = layout,
            function = function,
            polyphony = polyphony,
            boardLayout = boardLayout,
            showNoteLabels = showNoteLabels,
            modifier = Modifier.weight(1f).testTag(BOARD_TAG),
        )
    }
    if (showCredits) CreditsDialog(onDismiss = { showCredits = false })
    if (showShare) ShareDialog(onDismiss = { showShare = false })
}

/** A button that shows "title: current choice" and opens a menu of the choices. */
@Composable
private fun <T> ChoiceMenu(
    title: String,
    current: T,
    choices: List<T>,
    nameOf: (T) -> String,
    onPick: (T) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { expanded = true }) { Text("$title: ${nameOf(current)}") }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            choices.forEach { choice ->
                DropdownMenuItem(
                    text = { Text(nameOf(choice)) },
                    onClick = {
                        expanded = false
                        onPick(choice)
                    },
                )
            }
        }
    }
}
