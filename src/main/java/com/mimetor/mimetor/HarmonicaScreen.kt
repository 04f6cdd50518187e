/*
 * Renders a two-row harmonica board in Compose and turns raw multi-touch MotionEvents into note-on
 * and note-off calls on a SynthEngine. For each event, every pointer still down becomes an
 * elliptical ContactPatch no smaller than a minimum radius. That patch is tested against the cell
 * geometry of the chosen KeyboardLayout. The union of covered cells then passes through the
 * sustain latch and the Chord or Melody rules, and applyCoveredCells diffs the result against the
 * previous sounding set. All gesture state lives in remembered MutableStates that HarmonicaScreen
 * owns and passes to handleContactEvent on every event. The same sounding set drives the pressed
 * overlay in KeyFills and is replayed into the synth on resume.
 */
package com.mimetor.mimetor

import android.view.MotionEvent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin

/**
 * Background of the whole board box, painted beneath the key fills.
 */
private val BoardBackground = Color(0xFFF7F2E8)

/**
 * Colour of every divider line and of the rounded board outline drawn by GridOverlay.
 */
private val BoardLine = Color(0xFF111111)

/** Default lower bound for the radius of a touch contact, in millimetres. */
const val MIN_CONTACT_RADIUS_MM = 3f

/**
 * Converts the contact radius from millimetres to pixels, together with the screen's dots per
 * inch.
 */
private const val MM_PER_INCH = 25.4f

/** Fill of pressed cells and of the held sustain bar. */
private val CellPressed = Color(0xFFD9CDB8)

/**
 * Colour of the note labels and the SUSTAIN text.
 */
private val LabelColor = Color(0xFF111111)

/** Alpha of the pressed fill drawn over a sounding cell. */
private const val PRESSED_OVERLAY_ALPHA = 0.5f

/**
 * The harmonica playing board: a draw row and a blow row of note cells, optionally separated by a
 * SUSTAIN bar. Touch contacts are mapped to the cells they cover and sounded on [synth].
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun HarmonicaScreen(
    synth: SynthEngine,
    layout: HarmonicaLayout,
    function: PlayFunction = PlayFunction.Melody,
    polyphony: Polyphony = Polyphony.Unlimited,
    /** Board geometry. */
    boardLayout: KeyboardLayout = KeyboardLayout.Teeth,
    /** Width of the sustain bar, used only by layouts that have one. */
    sustainBarWidth: Float = 0.50f,
    /** Overlap of the teeth in the Teeth layout. */
    toothOverlap: Float = 0.50f,
    /** Show the note name inside each hole. */
    showNoteLabels: Boolean = false,
    /** Minimum radius of a touch contact, in millimetres. */
    minContactRadiusMm: Float = MIN_CONTACT_RADIUS_MM,
    modifier: Modifier = Modifier,
) {
    // Cells currently sounding; restored on the synth when the activity resumes.
    val sounding = remember { mutableStateOf(setOf<Int>()) }
    // Melody state: per-pointer recency stamps and breath rows, the newest stamp, the note stack,
    // the notes latched by sustain, the sustain bar state and the last row the melody played on.
    val melodyRecency = remember { mutableStateOf(emptyMap<Int, Long>()) }
    val melodyBreath = remember { mutableStateOf(emptyMap<Int, BreathRow?>()) }
    val melodyStamp = remember { mutableStateOf(0L) }
    val noteStack = remember { mutableStateOf(emptyList<Int>()) }
    val sustainedNotes = remember { mutableStateOf(emptySet<Int>()) }
    val sustainPressed = remember { mutableStateOf(false) }
    val lastMelodyRow = remember { mutableStateOf<BreathRow?>(null) }
    // Measured board size in pixels, written by onSizeChanged; it is zero until the first layout,
    // so the earliest metrics describe a 0×0 board and the grid helpers then report no cells.
    val gridSize = remember { mutableStateOf(IntSize.Zero) }
    val density = LocalDensity.current
    // Recomputed on every recomposition from the measured size. Layouts without a sustain bar
    // always pass a zero bar width, whatever sustainBarWidth holds.
    val boardMetrics = boardMetrics(
        width = gridSize.value.width.toFloat(),
        height = gridSize.value.height.toFloat(),
        sustainBarWidth = if (boardLayout.hasSustain) sustainBarWidth else 0f,
    )
    // Minimum contact radius converted from millimetres to pixels.
    val view = LocalView.current
    // Keyed on the millimetre value and the view, so the conversion reruns only when one of them
    // changes. When xdpi reports zero, the coarser densityDpi is used instead; for example, 3 mm
    // at 420 dpi gives 3 × 420 / 25.4 ≈ 49.6 px.
    val minRadiusPx = remember(minContactRadiusMm, view) {
        val xdpi = view.resources.displayMetrics.xdpi
        val screenDpi = if (xdpi > 0f) xdpi else view.resources.displayMetrics.densityDpi.toFloat()
        minContactRadiusMm * screenDpi / MM_PER_INCH
    }
    // On resume, reset the synth and sound the cells that were sounding before.
    val activity = LocalContext.current as LifecycleOwner
    // The hosting context must be a LifecycleOwner, otherwise the cast above throws. The observer
    // is re-registered whenever the activity or synth changes, and it is removed in onDispose so
    // that no old observer keeps calling an old synth.
    DisposableEffect(activity, synth) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Silence first, so that nothing stale survives the pause, then replay exactly the
                // cells the board still shows as sounding.
                synth.allNotesOff()
                sounding.value.forEach(synth::noteOn)
            }
        }
        activity.lifecycle.addObserver(observer)
        onDispose { activity.lifecycle.removeObserver(observer) }
    }
    // Children draw in order: fills, then the label column, then the grid overlay, so the divider
    // lines always sit on top of the fills and the text.
    Box(
        modifier
            .fillMaxSize()
            .background(BoardBackground)
            .onSizeChanged { gridSize.value = it }
            .pointerInteropFilter { event ->
                handleContactEvent(
                    event = event,
                    minRadiusPx = minRadiusPx,
                    sounding = sounding, synth = synth, function = function,
                    polyphony = polyphony,
                    metrics = boardMetrics, boardLayout = boardLayout,
                    toothOverlap = toothOverlap,
                    melodyRecency = melodyRecency,
                    melodyBreath = melodyBreath,
                    melodyStamp = melodyStamp,
                    noteStack = noteStack,
                    sustainedNotes = sustainedNotes,
                    sustainPressed = sustainPressed,
                    lastMelodyRow = lastMelodyRow,
                )
                true
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // Reads sounding.value here, so each change to the sounding set recomposes the fills with
        // the new pressed overlay.
        KeyFills(boardLayout, boardMetrics, toothOverlap, sounding.value, Modifier.fillMaxSize())
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Draw row on top and blow row below; both rows take equal weight of the height left
            // after the sustain box. Only Brick gives its cells unequal widths.
            NoteRow(
                notes = layout.draw,
                weights = if (boardLayout == KeyboardLayout.Brick) brickWeights(BreathRow.Draw) else null,
                showNoteLabels = showNoteLabels,
                modifier = Modifier.weight(1f).fillMaxWidth(),
            )
            // The sustain box height comes from the same metrics the touch code uses, converted
            // from pixels to dp, so the label band lines up with the area that actually latches.
            val sustainHeight = boardMetrics.sustainHeight
            if (boardLayout.showSustainLabel && sustainHeight > 0f) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(with(density) { sustainHeight.toDp() })
                        .background(if (sustainPressed.value) CellPressed else Color.Transparent),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "SUSTAIN",
                        color = LabelColor,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
            NoteRow(
                notes = layout.blow,
                weights = if (boardLayout == KeyboardLayout.Brick) brickWeights(BreathRow.Blow) else null,
                showNoteLabels = showNoteLabels,
                modifier = Modifier.weight(1f).fillMaxWidth(),
            )
        }
        // Receives the same metrics and overlap as the fills and the touch code, so the lines
        // match the shapes being hit-tested.
        GridOverlay(
            metrics = boardMetrics,
            showSustainGap = boardLayout.showSustainLabel,
            boardLayout = boardLayout,
            toothOverlap = toothOverlap,
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/** Sounds the cells in [next] that are not yet sounding and releases those no longer in it. */
private fun applyCoveredCells(next: Set<Int>, sounding: MutableState<Set<Int>>, synth: SynthEngine) {
    // A repeated identical set returns here without touching the synth or writing state.
    val current = sounding.value
    if (current == next) return
    // New notes start before old ones stop; for example, current {3, 4} and next {4, 5} give
    // noteOn(5) and then noteOff(3), while 4 keeps sounding untouched.
    next.forEach { if (it !in current) synth.noteOn(it) }
    current.forEach { if (it !in next) synth.noteOff(it) }
    // Stores a snapshot, so the caller's set is not held by the state.
    sounding.value = next.toSet()
}

/** Maps the contacts of one motion event to covered cells and updates the sounding notes. */
private fun handleContactEvent(
    event: MotionEvent,
    minRadiusPx: Float,
    sounding: MutableState<Set<Int>>,
    synth: SynthEngine,
    function: PlayFunction,
    polyphony: Polyphony,
    metrics: BoardMetrics,
    boardLayout: KeyboardLayout,
    toothOverlap: Float,
    melodyRecency: MutableState<Map<Int, Long>>,
    melodyBreath: MutableState<Map<Int, BreathRow?>>,
    melodyStamp: MutableState<Long>,
    noteStack: MutableState<List<Int>>,
    sustainedNotes: MutableState<Set<Int>>,
    sustainPressed: MutableState<Boolean>,
    lastMelodyRow: MutableState<BreathRow?>,
) {
    // ACTION_UP arrives only when the final pointer leaves, so clearing all melody, stack and
    // sustain state here starts each new gesture from nothing.
    if (event.actionMasked == MotionEvent.ACTION_UP ||
        event.actionMasked == MotionEvent.ACTION_CANCEL
    ) {
        // The last finger lifted or the gesture was cancelled: reset everything and go silent.
        melodyRecency.value = emptyMap()
        melodyBreath.value = emptyMap()
        noteStack.value = emptyList()
        sustainedNotes.value = emptySet()
        sustainPressed.value = false
        lastMelodyRow.value = null
        applyCoveredCells(emptySet(), sounding, synth)
        return
    }
    // On ACTION_POINTER_UP the leaving pointer is still reported in the event; skipping its index
    // releases its cells in this same event rather than the next one.
    val liftedPointerIndex =
        if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) event.actionIndex else -1
    // Keyed by pointer id in event order, holding every cell each pointer touches.
    val coveredByPointer = LinkedHashMap<Int, Set<Int>>()
    val nearestByPointer = LinkedHashMap<Int, Int>()
    // For each cell, the smallest distance from any pointer's centre; updateCenteredStack uses it
    // to order the stack in Melody mode.
    val nearestDistanceByCell = HashMap<Int, Float>()
    // Built once per event for the distance calculation only; coverage itself is tested by
    // cellsCoveredBy.
    val cellShapes = cellShapes(boardLayout = boardLayout, metrics = metrics, toothOverlap = toothOverlap)
    var sustainHeld = false
    for (pointerIndex in 0 until event.pointerCount) {
        if (pointerIndex == liftedPointerIndex) continue
        val pointerId = event.getPointerId(pointerIndex)
        val contact = contactFromMotionPointer(event, pointerIndex, minRadiusPx)
        // One contact can both hold the sustain bar and cover note cells in the same event.
        if (boardLayout.hasSustain && contactOverlapsSustain(contact, metrics)) sustainHeld = true
        val covered = cellsCoveredBy(contact, boardLayout, metrics, toothOverlap)
        coveredByPointer[pointerId] = covered
        var nearest: Int? = null
        var nearestDistance = Float.POSITIVE_INFINITY
        for (cell in covered) {
            // A covered cell without a shape is left out of both the nearest-cell choice and the
            // distance map.
            val shape = cellShapes[cell] ?: continue
            val distance = distanceToCell(contact.x, contact.y, shape)
            val previous = nearestDistanceByCell[cell]
            if (previous == null || distance < previous) {
                nearestDistanceByCell[cell] = distance
            }
            // Equal distances go to the lower cell index, so the choice does not depend on set
            // order. For example, cell 5 at distance 0 and then cell 3 at distance 0 leave 3 as
            // nearest.
            if (
                distance < nearestDistance ||
                (distance == nearestDistance && cell < (nearest ?: Int.MAX_VALUE))
            ) {
                nearest = cell
                nearestDistance = distance
            }
        }
        // A pointer that covers no shaped cell gets no entry, so it has no say in the breath
        // decision.
        if (nearest != null) nearestByPointer[pointerId] = nearest
    }
    sustainPressed.value = sustainHeld
    // All cells touched by any pointer, each counted once even when fingers overlap.
    val union = coveredByPointer.values.flatten().toSet()
    // Covered cells latch while the sustain bar is held.
    val latched = updateSustainedNotes(sustainedNotes.value, union, sustainHeld)
    sustainedNotes.value = latched
    val held = heldNotes(union, latched)

    // A null limit means unlimited polyphony, and then no note stack is kept.
    val maxNotes = polyphony.limit
    // Chord mode clears the melody recency and breath maps on every event, so a later switch to
    // Melody starts without leftover stamps.
    if (function == PlayFunction.Chord) {
        if (maxNotes == null) {
            noteStack.value = emptyList()
            melodyRecency.value = emptyMap()
            melodyBreath.value = emptyMap()
            applyCoveredCells(held, sounding, synth)
        } else {
            val stack = updateNoteStack(noteStack.value, held)
            noteStack.value = stack
            melodyRecency.value = emptyMap()
            melodyBreath.value = emptyMap()
            // A null row passes polyphonicCells no breath row, so the limited stack is cut by the
            // limit only.
            applyCoveredCells(polyphonicCells(stack, maxNotes, null), sounding, synth)
        }
        return
    }

    // Melody.
    if (maxNotes == null) {
        noteStack.value = emptyList()
    } else {
        // In limited Melody mode the stack is reordered using each cell's nearest-pointer distance
        // gathered above.
        noteStack.value = updateCenteredStack(noteStack.value, held, nearestDistanceByCell)
    }
    // Each pointer contributes only its nearest cell to the breath decision.
    val breathContact = nearestByPointer.mapValues { setOf(it.value) }
    // On ACTION_DOWN the only pointer sits at index 0; on ACTION_POINTER_DOWN actionIndex names
    // the new pointer. Every other action reports no new pointer.
    val pointerDowns = when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> setOf(event.getPointerId(0))
        MotionEvent.ACTION_POINTER_DOWN -> setOf(event.getPointerId(event.actionIndex))
        else -> emptySet()
    }
    // A candidate stamp, committed only if some pointer received it. For example, with melodyStamp
    // at 7, the counter becomes 8 only when a recency value equals 8; otherwise the next event
    // offers 8 again.
    val stamp = melodyStamp.value + 1L
    val (nextRecency, nextBreath) = updateMelodyRecency(
        melodyBreath.value,
        melodyRecency.value,
        breathContact,
        pointerDowns,
        stamp,
    )
    if (nextRecency.values.any { it == stamp }) melodyStamp.value = stamp
    melodyRecency.value = nextRecency
    melodyBreath.value = nextBreath
    val contacted = melodyActiveRow(breathContact, nextRecency)
    // The row is remembered only when fingers decide one, so a null result never erases the last
    // played row.
    if (contacted != null) lastMelodyRow.value = contacted
    // Without a row from the fingers, a held sustain keeps the last played row.
    val active = if (contacted == null) {
        if (sustainHeld) lastMelodyRow.value else null
    } else {
        contacted
    }
    // Unlimited polyphony keeps the held cells on the active row; a limit picks from the centred
    // stack restricted to that row.
    val next =
        if (maxNotes == null) cellsOnRow(held, active)
        else polyphonicCells(noteStack.value, maxNotes, active, true)
    applyCoveredCells(next, sounding, synth)
}

/**
 * Lays one breath row of cells side by side. Each cell's width is its weight over the sum of
 * weights; for example, weights [1, 2] make the second cell twice as wide as the first. A null
 * list gives equal widths.
 */
@Composable
private fun NoteRow(
    notes: List<HarmonicaNote>,
    weights: List<Int>?,
    showNoteLabels: Boolean,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        notes.forEachIndexed { index, note ->
            val cellWeight = weights?.getOrNull(index) ?: 1
            NoteCell(
                note = note,
                showNoteLabels = showNoteLabels,
                modifier = Modifier
                    .weight(cellWeight.toFloat())
                    .fillMaxHeight(),
            )
        }
    }
}

/**
 * Centres the note label in its cell. With labels off the box stays empty but keeps its size, so
 * the row geometry is the same either way.
 */
@Composable
private fun NoteCell(
    note: HarmonicaNote,
    showNoteLabels: Boolean,
    modifier: Modifier = Modifier,
) {
    Box(modifier, contentAlignment = Alignment.Center) {
        if (showNoteLabels) {
            Text(
                text = note.label,
                color = LabelColor,
                fontSize = 28.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/** Fills every key with its base colour, then overlays the sounding cells with the pressed fill. */
@Composable
private fun KeyFills(
    boardLayout: KeyboardLayout,
    metrics: BoardMetrics,
    toothOverlap: Float,
    sounding: Set<Int>,
    modifier: Modifier = Modifier,
) {
    // Half alpha lets the base colour of a sounding cell show through the pressed fill.
    val pressed = CellPressed.copy(alpha = PRESSED_OVERLAY_ALPHA)
    Canvas(modifier) {
        // Two passes: base colours under everything, then the overlay; a null colour from the
        // second lambda leaves non-sounding cells as they were.
        drawLayoutKeys(boardLayout, metrics, toothOverlap, ::cellKeyColor)
        drawLayoutKeys(boardLayout, metrics, toothOverlap) { cell -> if (cell in sounding) pressed else null }
    }
}

/**
 * Walks the cells of the chosen layout and fills each one with the colour colorFor gives it,
 * skipping cells that get null. Shapes come from the canvas size; metrics supply only the row
 * bounds when a sustain bar splits the board.
 */
private fun DrawScope.drawLayoutKeys(
    boardLayout: KeyboardLayout,
    metrics: BoardMetrics,
    toothOverlap: Float,
    colorFor: (Int) -> Color?,
) {
    val w = size.width
    val h = size.height
    when (boardLayout) {
        KeyboardLayout.Lace ->
            for (poly in lacePolygons(w, h)) {
                colorFor(poly.cell)?.let { color -> drawPolygon(poly.points, color) }
            }
        KeyboardLayout.Teeth ->
            for (poly in teethPolygons(w, h, toothOverlap)) {
                colorFor(poly.cell)?.let { color -> drawPolygon(poly.points, color) }
            }
        KeyboardLayout.Brick ->
            for (rect in brickRects(w, h)) {
                colorFor(rect.cell)?.let { color ->
                    drawRect(
                        color,
                        topLeft = Offset(rect.left, rect.top),
                        size = Size(rect.right - rect.left, rect.bottom - rect.top),
                    )
                }
            }
        KeyboardLayout.SustainBar, KeyboardLayout.SustainBarHidden -> {
            // The rows follow the metrics only when the label is shown and the bar has height;
            // otherwise the board is halved. For example, h = 800 gives rows 0–400 and 400–800.
            val split = boardLayout.showSustainLabel && metrics.sustainHeight > 0f
            for (row in 0 until HarmonicaNotes.ROWS) {
                val top = when {
                    split -> metrics.rowTop(row)
                    row == 0 -> 0f
                    else -> h / 2f
                }
                val bottom =
                    if (split) metrics.rowBottom(row) else if (row == 0) h / 2f else h
                // Ten equal columns per row, each mapped to its cell index through
                // HarmonicaNotes.cellIndex.
                val cw = w / HarmonicaNotes.COLUMNS
                for (col in 0 until HarmonicaNotes.COLUMNS) {
                    val color = colorFor(HarmonicaNotes.cellIndex(row, col)) ?: continue
                    val left = col * cw
                    drawRect(
                        color,
                        topLeft = Offset(left, top),
                        size = Size(cw, bottom - top),
                    )
                }
            }
        }
    }
}

/**
 * Joins the points in list order and closes the path back to the first one; an empty list draws
 * nothing.
 */
private fun DrawScope.drawPolygon(points: List<LacePoint>, color: Color) {
    if (points.isEmpty()) return
    val path = Path()
    points.forEachIndexed { index, point ->
        if (index == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
    }
    path.close()
    drawPath(path, color)
}

/**
 * Draws the dividers of the current layout and a rounded outline around the whole board. With a
 * visible sustain bar the dividers stop at the bar's edges.
 */
@Composable
private fun GridOverlay(
    metrics: BoardMetrics,
    showSustainGap: Boolean,
    boardLayout: KeyboardLayout,
    toothOverlap: Float,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier) {
        // Both widths are given in dp and converted to pixels, so the strokes keep the same
        // physical thickness on any density.
        val line = 1.5.dp.toPx()
        val outline = 2.5.dp.toPx()
        val w = size.width
        val h = size.height
        when (boardLayout) {
            KeyboardLayout.Lace -> {
                for (segment in laceSegments(w, h)) {
                    drawLine(
                        BoardLine,
                        Offset(segment.start.x, segment.start.y),
                        Offset(segment.end.x, segment.end.y),
                        line,
                    )
                }
                // Column dividers leave a gap around the middle, except column 6 which runs through.
                val mid = h / 2
                // Half a cell width on each side, so the gap is one cell width high and centred on
                // the middle; for example, h = 800 and cellWidth = 100 leave 350–450 free.
                val half = metrics.cellWidth / 2
                for (c in 1 until HarmonicaNotes.COLUMNS) {
                    val x = c * w / HarmonicaNotes.COLUMNS
                    if (c == 6) {
                        drawLine(BoardLine, Offset(x, 0f), Offset(x, h), line)
                    } else {
                        drawLine(BoardLine, Offset(x, 0f), Offset(x, mid - half), line)
                        drawLine(BoardLine, Offset(x, mid + half), Offset(x, h), line)
                    }
                }
            }
            KeyboardLayout.Teeth -> {
                for (segment in teethSegments(w, h, toothOverlap)) {
                    drawLine(
                        BoardLine,
                        Offset(segment.start.x, segment.start.y),
                        Offset(segment.end.x, segment.end.y),
                        line,
                    )
                }
            }
            KeyboardLayout.Brick ->
                for (segment in brickSegments(w, h)) {
                    drawLine(
                        BoardLine,
                        Offset(segment.start.x, segment.start.y),
                        Offset(segment.end.x, segment.end.y),
                        line,
                    )
                }
            KeyboardLayout.SustainBar, KeyboardLayout.SustainBarHidden -> {
                // Same split rule as drawLayoutKeys, so the lines follow the filled rows.
                val split = showSustainGap && metrics.sustainHeight > 0f
                // Row divider: the two edges of the sustain bar, or a single middle line.
                if (split) {
                    drawLine(
                        BoardLine,
                        Offset(0f, metrics.sustainTop),
                        Offset(w, metrics.sustainTop),
                        line,
                    )
                    drawLine(
                        BoardLine,
                        Offset(0f, metrics.sustainBottom),
                        Offset(w, metrics.sustainBottom),
                        line,
                    )
                } else {
                    drawLine(BoardLine, Offset(0f, h / 2f), Offset(w, h / 2f), line)
                }
                for (c in 1 until HarmonicaNotes.COLUMNS) {
                    val x = c * w / HarmonicaNotes.COLUMNS
                    if (split) {
                        // Column dividers stop at the sustain bar's edges.
                        drawLine(BoardLine, Offset(x, 0f), Offset(x, metrics.sustainTop), line)
                        drawLine(BoardLine, Offset(x, metrics.sustainBottom), Offset(x, h), line)
                    } else {
                        drawLine(BoardLine, Offset(x, 0f), Offset(x, h), line)
                    }
                }
            }
        }
        // The stroke is centred on its path, so insetting by half the stroke width and shrinking
        // by the full width keeps the whole outline inside the canvas. For example, a 5 px outline
        // is inset by 2.5 px and sized w − 5 by h − 5.
        val inset = outline / 2f
        drawRoundRect(
            color = BoardLine,
            topLeft = Offset(inset, inset),
            size = Size(w - outline, h - outline),
            cornerRadius = CornerRadius(28.dp.toPx()),
            style = Stroke(width = outline),
        )
    }
}

/**
 * Turns one pointer of a MotionEvent into a contact patch. Touch major and minor are axis lengths,
 * so they are halved into radii and raised to at least minRadiusPx. For example, major 30 px with
 * minor 0 and a 49.6 px minimum gives radii of 49.6 and 49.6, which then counts as a circle. The
 * orientation, in radians, passes through unchanged.
 */
private fun contactFromMotionPointer(event: MotionEvent, pointerIndex: Int, minRadiusPx: Float): ContactPatch {
    val major = event.getTouchMajor(pointerIndex)
    val minor = event.getTouchMinor(pointerIndex)
    return ContactPatch(
        x = event.getX(pointerIndex),
        y = event.getY(pointerIndex),
        // A zero minor axis falls back to the major axis.
        radiusX = max(if (minor > 0f) minor / 2f else major / 2f, minRadiusPx),
        // Orientation 0 means an upright major axis, so the major radius lies along y.
        radiusY = max(major / 2f, minRadiusPx),
        orientation = event.getOrientation(pointerIndex),
    )
}

/**
 * Routes hit-testing by layout: polygon layouts test each polygon, Brick tests its rectangles, and
 * the sustain-bar grids test the metric rows.
 */
private fun cellsCoveredBy(
    contact: ContactPatch,
    boardLayout: KeyboardLayout,
    metrics: BoardMetrics,
    toothOverlap: Float,
): Set<Int> {
    return when (boardLayout) {
        KeyboardLayout.Lace -> cellsCoveredByLace(contact, metrics.width, metrics.height)
        KeyboardLayout.Teeth -> cellsCoveredByTeeth(contact, metrics.width, metrics.height, toothOverlap)
        KeyboardLayout.Brick -> cellsCoveredByBrick(contact, metrics.width, metrics.height)
        KeyboardLayout.SustainBar, KeyboardLayout.SustainBarHidden -> cellsCoveredByContact(contact, metrics)
    }
}

/**
 * Puts every layout's cells into point lists, so distanceToCell can measure Brick and grid
 * rectangles the same way as the polygon layouts.
 */
private fun cellShapes(
    boardLayout: KeyboardLayout,
    metrics: BoardMetrics,
    toothOverlap: Float,
): Map<Int, List<LacePoint>> {
    return when (boardLayout) {
        KeyboardLayout.Lace -> lacePolygons(metrics.width, metrics.height)
            .associate { polygon -> polygon.cell to polygon.points }
        KeyboardLayout.Teeth -> teethPolygons(metrics.width, metrics.height, toothOverlap)
            .associate { polygon -> polygon.cell to polygon.points }
        KeyboardLayout.Brick -> brickRects(metrics.width, metrics.height)
            .associate { rect -> rect.cell to rectPoints(rect.left, rect.top, rect.right, rect.bottom) }
        KeyboardLayout.SustainBar, KeyboardLayout.SustainBarHidden -> gridCellShapes(metrics)
    }
}

private fun gridCellShapes(metrics: BoardMetrics): Map<Int, List<LacePoint>> {
    // No shapes before the board has a size.
    if (metrics.width <= 0f || metrics.height <= 0f) return emptyMap()
    val result = HashMap<Int, List<LacePoint>>()
    for (row in 0 until HarmonicaNotes.ROWS) {
        val top = metrics.rowTop(row)
        val bottom = metrics.rowBottom(row)
        for (col in 0 until HarmonicaNotes.COLUMNS) {
            val left = col * metrics.cellWidth
            result[HarmonicaNotes.cellIndex(row, col)] = rectPoints(left, top, left + metrics.cellWidth, bottom)
        }
    }
    return result
}

/**
 * Corners run top-left, top-right, bottom-right, bottom-left, so consecutive points always share
 * an edge.
 */
private fun rectPoints(left: Float, top: Float, right: Float, bottom: Float): List<LacePoint> {
    return listOf(
        LacePoint(left, top),
        LacePoint(right, top),
        LacePoint(right, bottom),
        LacePoint(left, bottom),
    )
}

/**
 * Measures from the contact centre to the point closestPointOnPolygon returns for the cell; hypot
 * runs in Double and the result goes back to Float.
 */
private fun distanceToCell(x: Float, y: Float, points: List<LacePoint>): Float {
    val nearest = closestPointOnPolygon(x, y, points)
    val dx = nearest.x - x
    val dy = nearest.y - y
    return hypot(dx.toDouble(), dy.toDouble()).toFloat()
}

/**
 * Tests every Lace polygon, so one contact can cover several cells; the result keeps polygon
 * order.
 */
private fun cellsCoveredByLace(contact: ContactPatch, width: Float, height: Float): Set<Int> {
    val covered = LinkedHashSet<Int>()
    for (polygon in lacePolygons(width, height)) {
        if (contactOverlapsPolygon(contact, polygon.points)) covered.add(polygon.cell)
    }
    return covered
}

/**
 * Same test for the Teeth polygons at the given overlap.
 */
private fun cellsCoveredByTeeth(contact: ContactPatch, width: Float, height: Float, toothOverlap: Float): Set<Int> {
    val covered = LinkedHashSet<Int>()
    for (polygon in teethPolygons(width, height, toothOverlap)) {
        if (contactOverlapsPolygon(contact, polygon.points)) covered.add(polygon.cell)
    }
    return covered
}

/**
 * Brick cells are axis-aligned, so they use the cheaper rectangle test.
 */
private fun cellsCoveredByBrick(contact: ContactPatch, width: Float, height: Float): Set<Int> {
    val covered = LinkedHashSet<Int>()
    for (rect in brickRects(width, height)) {
        if (contactOverlapsCell(contact, rect.left, rect.top, rect.right, rect.bottom)) covered.add(rect.cell)
    }
    return covered
}

/**
 * Tests just one point, the one closestPointOnPolygon returns for the contact centre, against the
 * contact ellipse.
 */
private fun contactOverlapsPolygon(contact: ContactPatch, points: List<LacePoint>): Boolean {
    val nearest = closestPointOnPolygon(contact.x, contact.y, points)
    return pointInContactEllipse(contact, nearest.x, nearest.y)
}

/**
 * Shifts the point into the contact's frame and rotates it by minus the orientation, then scales
 * by the radii; it is inside when nx² + ny² ≤ 1. For example, radii 20 and 10 with orientation 0:
 * an offset of (15, 0) gives 0.5625, which is inside, and (0, 15) gives 2.25, which is outside.
 */
private fun pointInContactEllipse(contact: ContactPatch, x: Float, y: Float): Boolean {
    val radiusX = contact.radiusX
    val radiusY = contact.radiusY
    val dx = x - contact.x
    val dy = y - contact.y
    // Nearly circular contacts are tested as circles, ignoring orientation.
    if (abs(radiusX - radiusY) < 1f) {
        val radius = max(radiusX, radiusY)
        return dx * dx + dy * dy <= radius * radius
    }
    val angle = -contact.orientation
    val cos = cos(angle)
    val sin = sin(angle)
    val localX = dx * cos - dy * sin
    val localY = dx * sin + dy * cos
    val nx = localX / radiusX
    val ny = localY / radiusY
    return nx * nx + ny * ny <= 1f
}

/**
 * Grid rows come from the metrics, so the sustain band between them belongs to no note cell.
 */
private fun cellsCoveredByContact(contact: ContactPatch, metrics: BoardMetrics): Set<Int> {
    if (metrics.width <= 0f || metrics.height <= 0f) return emptySet()
    val covered = LinkedHashSet<Int>()
    for (row in 0 until HarmonicaNotes.ROWS) {
        val top = metrics.rowTop(row)
        val bottom = metrics.rowBottom(row)
        for (col in 0 until HarmonicaNotes.COLUMNS) {
            val left = col * metrics.cellWidth
            if (contactOverlapsCell(contact, left, top, left + metrics.cellWidth, bottom)) {
                covered.add(HarmonicaNotes.cellIndex(row, col))
            }
        }
    }
    return covered
}

private fun contactOverlapsSustain(contact: ContactPatch, metrics: BoardMetrics): Boolean {
    // A bar of zero height is never held; otherwise the bar spans the full board width.
    if (metrics.sustainHeight <= 0f) return false
    return contactOverlapsCell(contact, 0f, metrics.sustainTop, metrics.width, metrics.sustainBottom)
}

/**
 * Clamping the centre into the rectangle yields the cell point closest to it, which is the centre
 * itself when the centre lies inside, giving zero offset and a hit. For example, a cell spanning x
 * 0–100 and a circular contact of radius 25 at x = 120 on the same height give dx = −20, and 400 ≤
 * 625 counts as overlap.
 */
private fun contactOverlapsCell(
    contact: ContactPatch,
    left: Float,
    top: Float,
    right: Float,
    bottom: Float,
): Boolean {
    val nearestX = contact.x.coerceIn(left, right)
    val nearestY = contact.y.coerceIn(top, bottom)
    val dx = nearestX - contact.x
    val dy = nearestY - contact.y
    val radiusX = contact.radiusX
    val radiusY = contact.radiusY
    // Nearly circular contacts are tested as circles in screen space; distinctly elliptical ones
    // are rotated by the reported orientation.
    if (abs(radiusX - radiusY) < 1f) {
        val radius = max(radiusX, radiusY)
        return dx * dx + dy * dy <= radius * radius
    }
    // The clamped offset is rotated into the contact's frame, so an elongated touch reaches
    // farther along its major axis than across it.
    val angle = -contact.orientation
    val cos = cos(angle)
    val sin = sin(angle)
    val localX = dx * cos - dy * sin
    val localY = dx * sin + dy * cos
    val nx = localX / radiusX
    val ny = localY / radiusY
    return nx * nx + ny * ny <= 1f
}
