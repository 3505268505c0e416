/*
 * Draws a grid of pitch rows and timing steps over a PatternData's notes, and turns touch gestures
 * into edits of that pattern's notes list. Drawing and hit-testing share one coordinate mapping
 * (stepToX/xToStep, pitchToY/yToPitch, noteRect), so setZoomState moves both together.
 * onTouchEvent is a small state machine on touchMode: ACTION_DOWN picks a mode from where the
 * finger lands, ACTION_MOVE drags, resizes or grows a marquee, and ACTION_UP commits the gesture
 * and resets the mode. The selection (selectedNoteIds) and clipboardNotes are shared between the
 * touch path and the copy, cut, paste and delete methods, and every change is reported outward
 * through the nullable callbacks. Until setPattern is called, touches go to the superclass and no
 * notes are drawn.
 */
package com.beldavex.smeseq

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The note grid of the pattern editor. Geometry matches VelocityEditorView: a label column on the
 * left, a header row on top, stepWidthPx per timing step (1024 per bar) and one row per pitch from
 * topPitchValue down to bottomPitchValue.
 */
class PianoRollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Null until setPattern runs; onDraw then skips the notes and onTouchEvent hands every event
     * to the superclass.
     */
    private var pattern: PatternData? = null
    /**
     * Read by snappedStep and nearestGridStep, and sets the spacing of the vertical grid lines in
     * onDraw.
     */
    private var snapMode = SnapResolution.SIXTEENTH
    /**
     * Length given to notes added by a tap; it is replaced by a note's new length whenever a
     * resize gesture ends.
     */
    private var noteLengthSteps = 64

    /**
     * Fractional so the line can sit between steps during playback; header taps set it to a whole
     * grid step, and the setter redraws on every change.
     */
    var playheadStep = 0f
        set(value) {
            field = value
            invalidate()
        }

    /**
     * The pixel sizes below are dp values multiplied by this factor, so the grid keeps its
     * physical size on different screens.
     */
    private val density = resources.displayMetrics.density

    val leftLabelWidthPx = 88f * density
    val headerHeightPx = 36f * density
    /**
     * Changed only through setZoomState; onMeasure and every coordinate conversion read the
     * current value.
     */
    var stepWidthPx = 22f * density * 2 / 64
        private set
    /**
     * Height of one pitch row; like stepWidthPx it is changed only through setZoomState.
     */
    var rowHeightPx = 36f * density
        private set
    /**
     * Row 0 under the header is this pitch and each row down is one lower, giving 108 - 24 + 1 =
     * 85 rows in totalPitchRows.
     */
    val topPitchValue = 108
    val bottomPitchValue = 24
    val totalPitchRows: Int get() = topPitchValue - bottomPitchValue + 1

    /**
     * The loop ends at the last whole bar holding content, never before the first bar.
     */
    val playbackEndStep: Int get() = pattern?.let { AppRepository.getPatternContentBars(it) * Timing.STEPS_PER_BAR } ?: Timing.STEPS_PER_BAR

    /**
     * Paints are built once and reused, because onDraw runs on every invalidate.
     */
    private val blackKeyRowPaint = Paint().apply { color = Color.parseColor("#1A000000") }
    private val labelBgPaint = Paint().apply { color = Color.parseColor("#33FFFFFF") }
    private val gridPaint = Paint().apply {
        color = Color.parseColor("#77A0A0A0")
        strokeWidth = 1f * density
    }
    private val strongGridPaint = Paint().apply {
        color = Color.parseColor("#AA7A7A7A")
        strokeWidth = 2f * density
    }
    private val notePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#4A90E2") }
    private val selectedNotePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FB8C00") }
    private val noteStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#2D5F9E")
        style = Paint.Style.STROKE
        strokeWidth = 1.5f * density
    }
    private val playheadPaint = Paint().apply {
        color = Color.parseColor("#E53935")
        strokeWidth = 2f * density
    }
    private val marqueeFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#3390CAF9") }

    /**
     * The phase of the current gesture; set on ACTION_DOWN and set back to NONE on ACTION_UP or
     * ACTION_CANCEL.
     */
    private var touchMode = TouchMode.NONE
    /**
     * downX and downY hold where the gesture started; the move threshold, the marquee anchor and
     * the drag deltas are all measured from this point.
     */
    private var downX = 0f
    private var downY = 0f
    /**
     * Checked by marqueeRunnable and cleared by cancelPendingMarquee, so the runnable does nothing
     * if it runs after the finger has moved or lifted.
     */
    private var longPressEligible = false
    /**
     * The marquee in view coordinates; it is non-null only while a marquee is shown and is drawn
     * last, above the notes.
     */
    private var selectionRect: RectF? = null
    /**
     * The selection is kept by note id, so notes removed from the pattern simply stop matching in
     * selectedNotes.
     */
    private val selectedNoteIds = linkedSetOf<String>()
    /**
     * Holds copies, so later edits to the pattern's notes do not change what a paste inserts.
     */
    private val clipboardNotes = mutableListOf<MidiNoteData>()
    /**
     * Keeps action mode on with an empty selection; set by a long-press marquee or selectAllNotes
     * and cleared only by clearActionMode.
     */
    private var selectionModeSticky = false
    /**
     * The topmost note under the finger at ACTION_DOWN, or null on empty space; reset after every
     * ACTION_UP.
     */
    private var pendingNote: MidiNoteData? = null
    /**
     * Copies of the dragged notes as they were when the drag began, the base for every
     * updateDraggedNotes call.
     */
    private val dragOriginalNotes = mutableListOf<MidiNoteData>()
    /**
     * The pitch last sent to notePreviewCallback during a drag, so a preview fires only when the
     * dragged note changes row.
     */
    private var lastPreviewPitch = -1

    private val mainHandler = Handler(Looper.getMainLooper())
    private val longPressTimeout = ViewConfiguration.getLongPressTimeout().toLong()
    /**
     * Slop of 12 dp: a gesture counts as moved once it goes past this in either axis.
     */
    private val moveThreshold = 12f * density

    var statusCallback: ((String) -> Unit)? = null
    var noteAddedCallback: ((MidiNoteData) -> Unit)? = null
    var noteResizedCallback: ((MidiNoteData) -> Unit)? = null
    var notesChangedCallback: (() -> Unit)? = null
    var notePreviewCallback: ((MidiNoteData) -> Unit)? = null
    /**
     * Called by notifyActionModeChanged with whether action mode is on, whether a paste is
     * possible (on and clipboard not empty), and the number of selected notes.
     */
    var actionModeChangedCallback: ((Boolean, Boolean, Int) -> Unit)? = null
    var playheadChangedCallback: ((Float) -> Unit)? = null
    var geometryChangedCallback: (() -> Unit)? = null
    /**
     * Gives the scroll offset and the height of the visible part, for auto-scroll while dragging.
     */
    var verticalViewportProvider: (() -> Pair<Int, Int>)? = null
    /**
     * Receives a scroll delta in pixels from autoScrollNear; the value it returns is not read
     * here.
     */
    var requestVerticalAutoScrollBy: ((Int) -> Int)? = null

    /**
     * NOTE_PENDING is a touch on a note body that has not moved yet, NOTE_RESIZE a touch on a
     * note's right end, and WAIT_ADD_OR_MARQUEE a touch on empty grid that may become a tap or a
     * long-press marquee.
     */
    private enum class TouchMode {
        NONE,
        HEADER,
        WAIT_ADD_OR_MARQUEE,
        NOTE_PENDING,
        NOTE_MOVE,
        NOTE_RESIZE,
        MARQUEE
    }

    /**
     * Long-press entry into marquee selection, as in VelocityEditorView.
     */
    private val marqueeRunnable = Runnable {
        // Starts a zero-size marquee at the down point; later ACTION_MOVE events grow it through
        // updateMarqueeSelection.
        if (longPressEligible) {
            selectionRect = RectF(downX, downY, downX, downY)
            selectionModeSticky = true
            touchMode = TouchMode.MARQUEE
            invalidate()
        }
    }

    /**
     * The selection is cleared because its ids belong to the previous pattern; requestLayout is
     * needed because the width depends on the pattern's visibleBars.
     */
    fun setPattern(pattern: PatternData) {
        this.pattern = pattern
        selectedNoteIds.clear()
        requestLayout()
        invalidate()
    }

    /**
     * Redraws because the grid line spacing depends on the snap size.
     */
    fun setSnapMode(mode: SnapResolution) {
        snapMode = mode
        invalidate()
    }

    fun setNoteLengthSteps(steps: Int) {
        // No redraw is needed, since only notes added later read this length.
        noteLengthSteps = steps
    }

    /**
     * A null value keeps the default width or height.
     */
    fun setZoomState(stepWidthPx: Float?, rowHeightPx: Float?) {
        // requestLayout is needed because onMeasure sizes the view from both values; the callback
        // lets other views copy the new geometry.
        stepWidthPx?.let { this.stepWidthPx = it }
        rowHeightPx?.let { this.rowHeightPx = it }
        requestLayout()
        invalidate()
        geometryChangedCallback?.invoke()
    }

    /**
     * Walks up the parent chain to the first HorizontalScrollView and returns its offset, or 0
     * when there is none.
     */
    fun getHorizontalScroll(): Int =
        generateSequence(parent) { it.parent }.filterIsInstance<HorizontalScrollView>().firstOrNull()?.scrollX ?: 0

    /**
     * Searched separately from getHorizontalScroll because HorizontalScrollView does not extend
     * ScrollView.
     */
    fun getVerticalScroll(): Int =
        generateSequence(parent) { it.parent }.filterIsInstance<ScrollView>().firstOrNull()?.scrollY ?: 0

    /**
     * Top edge of the pitch's row in content coordinates, header included; for pitch 108 this
     * equals headerHeightPx.
     */
    fun getPitchContentOffsetPx(pitch: Int): Int = pitchToY(pitch).toInt()

    /**
     * A pattern with visibleBars of 0 still gets one bar, and with no pattern 8 bars are used.
     */
    private fun visibleSteps(): Int = max(Timing.STEPS_PER_BAR, (pattern?.visibleBars ?: 8) * Timing.STEPS_PER_BAR)

    /**
     * The wanted size covers the label column plus every visible step and the header plus all 85
     * rows; resolveSize lets the parent's spec limit it.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val totalWidth = leftLabelWidthPx + visibleSteps() * stepWidthPx
        val totalHeight = headerHeightPx + totalPitchRows * rowHeightPx
        setMeasuredDimension(
            resolveSize(totalWidth.toInt(), widthMeasureSpec),
            resolveSize(totalHeight.toInt(), heightMeasureSpec)
        )
    }

    /**
     * Draw order sets the layering: row shading and lines, step lines, label and header bands,
     * notes, playhead, then the marquee on top.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (pitch in bottomPitchValue..topPitchValue) {
            // Shades rows whose pitch modulo 12 is in BLACK_KEYS: pitch 61 gives 1 and is shaded,
            // pitch 60 gives 0 and is not.
            if (pitch % 12 in BLACK_KEYS) {
                canvas.drawRect(leftLabelWidthPx, pitchToY(pitch), width.toFloat(), pitchToY(pitch) + rowHeightPx, blackKeyRowPaint)
            }
            // Each row gets a line at its top edge.
            canvas.drawLine(leftLabelWidthPx, pitchToY(pitch), width.toFloat(), pitchToY(pitch), gridPaint)
        }
        // With snapping off, lines are drawn every 64 steps; otherwise one line per snap unit,
        // thicker on multiples of STEPS_PER_BEAT.
        val gridStepInterval = if (snapMode == SnapResolution.OFF) 64 else snapMode.patternStepSize
        // The range is inclusive, so the closing line at the end of the grid is drawn too.
        for (step in 0..visibleSteps() step gridStepInterval) {
            canvas.drawLine(stepToX(step.toFloat()), 0f, stepToX(step.toFloat()), height.toFloat(), if (step % Timing.STEPS_PER_BEAT == 0) strongGridPaint else gridPaint)
        }
        // These bands are drawn after the grid, so they cover the parts of the lines that cross
        // the label column and the header.
        canvas.drawRect(0f, 0f, leftLabelWidthPx, height.toFloat(), labelBgPaint)
        canvas.drawRect(0f, 0f, width.toFloat(), headerHeightPx, labelBgPaint)
        // Later notes are painted over earlier ones, which is why ACTION_DOWN uses lastOrNull to
        // hit the note that is drawn on top.
        pattern?.notes?.forEach { note ->
            val rect = noteRect(note)
            canvas.drawRoundRect(rect, 4f * density, 4f * density, if (note.id in selectedNoteIds) selectedNotePaint else notePaint)
            canvas.drawRoundRect(rect, 4f * density, 4f * density, noteStrokePaint)
        }
        canvas.drawLine(stepToX(playheadStep), 0f, stepToX(playheadStep), height.toFloat(), playheadPaint)
        selectionRect?.let { canvas.drawRect(it, marqueeFillPaint) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Without a pattern there is nothing to edit, so the event is left to the default View
        // handling.
        val currentPattern = pattern ?: return super.onTouchEvent(event)
        // Computed for every event from the current down point, but only the MOVE and UP branches
        // read it.
        val moved = abs(event.x - downX) > moveThreshold || abs(event.y - downY) > moveThreshold
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops enclosing scroll views from taking over the gesture so drags edit notes;
                // this is released again at the end of ACTION_UP.
                parent?.requestDisallowInterceptTouchEvent(true)
                downX = event.x
                downY = event.y
                // A touch in the header only moves the playhead, and that happens on ACTION_UP.
                if (event.y < headerHeightPx) {
                    touchMode = TouchMode.HEADER
                    return true
                }
                // lastOrNull picks the note drawn on top when notes overlap.
                pendingNote = currentPattern.notes.lastOrNull { noteRect(it).contains(event.x, event.y) }
                val rect = pendingNote?.let(::noteRect)
                touchMode = when {
                    rect == null -> TouchMode.WAIT_ADD_OR_MARQUEE
                    // The grab zone is the smaller of 12 dp and a third of the note's width, so
                    // short notes keep a body; at density 2 a 30 px note resizes only within 10 px
                    // of its right edge.
                    event.x >= rect.right - min(12f * density, rect.width() / 3f) -> TouchMode.NOTE_RESIZE
                    else -> TouchMode.NOTE_PENDING
                }
                // The long-press marquee is armed only on empty grid while action mode is off;
                // with action mode on, a tap there exits the mode instead.
                if (touchMode == TouchMode.WAIT_ADD_OR_MARQUEE && !isActionModeActive()) {
                    longPressEligible = true
                    mainHandler.postDelayed(marqueeRunnable, longPressTimeout)
                }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Moving past the slop cancels a pending long-press marquee.
                if (moved) cancelPendingMarquee()
                when (touchMode) {
                    // A touch on a note turns into a drag only after passing the slop, so a
                    // slightly shaky tap still selects the note.
                    TouchMode.NOTE_PENDING -> if (moved) {
                        beginNoteDrag()
                        touchMode = TouchMode.NOTE_MOVE
                        updateDraggedNotes(event.x, event.y)
                    }
                    TouchMode.NOTE_MOVE -> updateDraggedNotes(event.x, event.y)
                    TouchMode.NOTE_RESIZE -> if (moved) pendingNote?.let { note ->
                        val end = nearestGridStep(xToStep(event.x)).coerceAtMost(visibleSteps())
                        note.lengthSteps = max(snapMode.patternStepSize, end - note.startStep)
                        invalidate()
                    }
                    TouchMode.MARQUEE -> updateMarqueeSelection(event.x, event.y)
                    else -> Unit
                }
                // Only dragging modes scroll the view when the finger nears the top or bottom of
                // the visible area.
                if (touchMode == TouchMode.NOTE_MOVE || touchMode == TouchMode.NOTE_RESIZE || touchMode == TouchMode.MARQUEE) {
                    autoScrollNear(event.y)
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                // Cancelled here too, since lifting before the timeout must not start a marquee.
                cancelPendingMarquee()
                // A tap on a note's end selects the note like a tap on its body.
                if (touchMode == TouchMode.NOTE_RESIZE && !moved) touchMode = TouchMode.NOTE_PENDING
                when (touchMode) {
                    TouchMode.HEADER -> {
                        // snappedStep rounds down, so a header tap at step 150 with a snap of 64
                        // puts the playhead on 128.
                        playheadStep = snappedStep(xToStep(event.x)).toFloat()
                        playheadChangedCallback?.invoke(playheadStep)
                    }
                    // A tap on a note makes it the only selected note and plays it once.
                    TouchMode.NOTE_PENDING -> pendingNote?.let { note ->
                        selectedNoteIds.clear()
                        selectedNoteIds.add(note.id)
                        notePreviewCallback?.invoke(note)
                        notifyActionModeChanged()
                        statusCallback?.invoke(context.getString(R.string.status_notes_selected, 1))
                    }
                    // The notes were already moved during the drag; this only reports the result.
                    TouchMode.NOTE_MOVE -> {
                        notesChangedCallback?.invoke()
                        statusCallback?.invoke(context.getString(R.string.status_notes_moved, dragOriginalNotes.size))
                        notifyActionModeChanged()
                    }
                    // The new length becomes the default for both the pattern and the next
                    // tap-added note.
                    TouchMode.NOTE_RESIZE -> pendingNote?.let { note ->
                        currentPattern.lastNoteLengthSteps = note.lengthSteps
                        noteLengthSteps = note.lengthSteps
                        noteResizedCallback?.invoke(note)
                    }
                    // The marquee rectangle is hidden, but the notes it touched stay selected.
                    TouchMode.MARQUEE -> {
                        selectionRect = null
                        notifyActionModeChanged()
                        statusCallback?.invoke(context.getString(R.string.status_notes_selected, selectedNoteIds.size))
                    }
                    // A tap on empty space exits an active selection; otherwise it adds a note there.
                    TouchMode.WAIT_ADD_OR_MARQUEE -> if (!moved && isActionModeActive()) {
                        clearActionMode()
                        statusCallback?.invoke(context.getString(R.string.status_selection_exited))
                    } else if (!moved) {
                        addNoteAt(currentPattern, event.x, event.y)
                    }
                    else -> Unit
                }
                // Gesture state is reset whatever mode the gesture ended in.
                touchMode = TouchMode.NONE
                pendingNote = null
                parent?.requestDisallowInterceptTouchEvent(false)
                invalidate()
                // Lets accessibility services see each finished gesture as a click.
                performClick()
                return true
            }
            // Clears the gesture state without the commit callbacks that ACTION_UP sends.
            MotionEvent.ACTION_CANCEL -> {
                cancelPendingMarquee()
                touchMode = TouchMode.NONE
                selectionRect = null
                invalidate()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /**
     * Taps on the label column add nothing. The start is rounded down to the grid and capped at
     * the last step, and the length is cut so the note ends inside the grid: with N visible steps,
     * a note starting at N - 64 gets at most 64 steps.
     */
    private fun addNoteAt(currentPattern: PatternData, x: Float, y: Float) {
        if (x < leftLabelWidthPx) return
        val startStep = snappedStep(xToStep(x)).coerceAtMost(visibleSteps() - 1)
        val note = MidiNoteData(
            pitch = yToPitch(y),
            startStep = startStep,
            lengthSteps = noteLengthSteps.coerceAtMost(visibleSteps() - startStep),
            velocity = currentPattern.lastNoteVelocity
        )
        currentPattern.notes.add(note)
        noteAddedCallback?.invoke(note)
        notePreviewCallback?.invoke(note)
        // The status text shows the start step counted from 1.
        statusCallback?.invoke(context.getString(R.string.status_note_added, note.pitch, note.startStep + 1))
    }

    private fun cancelPendingMarquee() {
        // Both steps are needed: removeCallbacks drops a runnable still waiting, and the flag
        // stops one that has already been taken off the queue.
        mainHandler.removeCallbacks(marqueeRunnable)
        longPressEligible = false
    }

    /**
     * Dragging an unselected note moves it alone; dragging a selected note moves the selection.
     */
    private fun beginNoteDrag() {
        val note = pendingNote ?: return
        if (note.id !in selectedNoteIds) {
            selectedNoteIds.clear()
            selectedNoteIds.add(note.id)
        }
        dragOriginalNotes.clear()
        // The copies keep the note ids, which updateDraggedNotes uses to find the live notes
        // again.
        dragOriginalNotes.addAll(selectedNotes().map { it.copy() })
        lastPreviewPitch = note.pitch
    }

    /**
     * Every move starts again from the notes as they were at the drag start, and the group keeps
     * its shape inside the grid.
     */
    private fun updateDraggedNotes(x: Float, y: Float) {
        val notes = pattern?.notes ?: return
        if (dragOriginalNotes.isEmpty()) return
        // The step offset is rounded to the grid, then clamped so the earliest note never starts
        // before 0 and the latest never ends past the grid; notes spanning 64 to 512 in a
        // 1024-step grid allow offsets from -64 to 512.
        val deltaSteps = nearestGridStep(xToStep(x) - xToStep(downX))
            .coerceIn(-dragOriginalNotes.minOf { it.startStep }, visibleSteps() - dragOriginalNotes.maxOf { it.startStep + it.lengthSteps })
        // The pitch offset is clamped the same way, so every note in the group stays between
        // bottomPitchValue and topPitchValue.
        val deltaPitch = (yToPitch(y) - yToPitch(downY))
            .coerceIn(bottomPitchValue - dragOriginalNotes.minOf { it.pitch }, topPitchValue - dragOriginalNotes.maxOf { it.pitch })
        // Notes are found by id; an original whose note is no longer in the pattern is skipped.
        dragOriginalNotes.forEach { original ->
            val note = notes.firstOrNull { it.id == original.id } ?: return@forEach
            note.startStep = original.startStep + deltaSteps
            note.pitch = original.pitch + deltaPitch
        }
        pendingNote?.takeIf { it.pitch != lastPreviewPitch }?.let { note ->
            lastPreviewPitch = note.pitch
            notePreviewCallback?.invoke(note)
        }
        invalidate()
    }

    private fun updateMarqueeSelection(x: Float, y: Float) {
        // The rectangle is rebuilt from the down point to the finger in whichever direction the
        // finger went.
        val rect = RectF(min(downX, x), min(downY, y), max(downX, x), max(downY, y))
        selectionRect = rect
        selectedNoteIds.clear()
        // The selection is replaced, not extended, and a note counts once it touches the
        // rectangle, even if it is not inside it.
        pattern?.notes?.filter { RectF.intersects(rect, noteRect(it)) }?.forEach { selectedNoteIds.add(it.id) }
        invalidate()
    }

    private fun autoScrollNear(y: Float) {
        // Without a viewport provider, no auto-scroll happens.
        val (scrollY, viewportHeight) = verticalViewportProvider?.invoke() ?: return
        val delta = when {
            // y is in content coordinates, so it is compared with the visible window: with scrollY
            // 500 and header and row both 36 px, a finger above 572 scrolls up by one row.
            y < scrollY + headerHeightPx + rowHeightPx -> -rowHeightPx.toInt()
            y > scrollY + viewportHeight - rowHeightPx -> rowHeightPx.toInt()
            else -> return
        }
        requestVerticalAutoScrollBy?.invoke(delta)
    }

    /**
     * Returned in pattern order, not in the order the notes were selected.
     */
    private fun selectedNotes(): List<MidiNoteData> = pattern?.notes?.filter { it.id in selectedNoteIds }.orEmpty()

    private fun isActionModeActive(): Boolean = selectionModeSticky || selectedNoteIds.isNotEmpty()

    private fun notifyActionModeChanged() {
        val active = isActionModeActive()
        actionModeChangedCallback?.invoke(active, active && clipboardNotes.isNotEmpty(), selectedNoteIds.size)
    }

    fun clearActionMode() {
        // Returns early when nothing is selected or shown, so no redundant callback is sent.
        if (!isActionModeActive() && selectionRect == null) return
        selectedNoteIds.clear()
        selectionRect = null
        selectionModeSticky = false
        invalidate()
        notifyActionModeChanged()
    }

    fun selectAllNotes() {
        val notes = pattern?.notes ?: return
        selectedNoteIds.clear()
        notes.forEach { selectedNoteIds.add(it.id) }
        // Sticky mode keeps action mode on even for a pattern with no notes.
        selectionModeSticky = true
        invalidate()
        notifyActionModeChanged()
        statusCallback?.invoke(context.getString(R.string.status_notes_selected_all, notes.size))
    }

    fun copySelectedNotes() {
        val selected = selectedNotes()
        if (selected.isEmpty()) return
        clipboardNotes.clear()
        clipboardNotes.addAll(selected.map { it.copy() })
        // Notified because copying can make paste available.
        notifyActionModeChanged()
        statusCallback?.invoke(context.getString(R.string.status_notes_copied, clipboardNotes.size))
    }

    fun cutSelectedNotes() {
        val selected = selectedNotes()
        if (selected.isEmpty()) return
        clipboardNotes.clear()
        clipboardNotes.addAll(selected.map { it.copy() })
        removeSelectedNotes()
        statusCallback?.invoke(context.getString(R.string.status_notes_cut, clipboardNotes.size))
    }

    fun deleteSelectedNotes() {
        // The count is taken before removal so the status message can report it.
        val count = selectedNotes().size
        if (count == 0) return
        removeSelectedNotes()
        statusCallback?.invoke(context.getString(R.string.status_notes_deleted, count))
    }

    /**
     * Shared by cut and delete: it removes the notes, empties the selection and reports the
     * change.
     */
    private fun removeSelectedNotes() {
        pattern?.notes?.removeAll { it.id in selectedNoteIds }
        selectedNoteIds.clear()
        invalidate()
        notifyActionModeChanged()
        notesChangedCallback?.invoke()
    }

    /**
     * The earliest copied note lands on the playhead's grid step; the pasted notes become the
     * selection.
     */
    fun pasteClipboardAtPlayhead() {
        val notes = pattern?.notes ?: return
        if (clipboardNotes.isEmpty()) return
        // The earliest clipboard start is shifted to the playhead rounded down to the grid:
        // clipboard starts 300 and 400 with the playhead at 515 and a snap of 64 give target 512,
        // offset 212, and starts 512 and 612.
        val targetStep = snappedStep(playheadStep)
        val offset = targetStep - clipboardNotes.minOf { it.startStep }
        selectedNoteIds.clear()
        clipboardNotes.forEach { source ->
            val pasted = MidiNoteData(
                pitch = source.pitch,
                startStep = (source.startStep + offset).coerceIn(0, visibleSteps() - 1),
                lengthSteps = source.lengthSteps,
                velocity = source.velocity
            )
            notes.add(pasted)
            selectedNoteIds.add(pasted.id)
        }
        invalidate()
        notifyActionModeChanged()
        notesChangedCallback?.invoke()
        statusCallback?.invoke(context.getString(R.string.status_notes_pasted, clipboardNotes.size, targetStep + 1))
    }

    /**
     * The marquee rectangle while one is drawn, else the union of the selected notes.
     */
    fun getActionMenuAnchorRect(): RectF? {
        // A copy is returned so the caller cannot change the marquee rectangle.
        selectionRect?.let { return RectF(it) }
        // Folds the union into the first note's rectangle, which noteRect creates fresh; returns
        // null when nothing is selected.
        return selectedNotes().map(::noteRect).reduceOrNull { bounds, rect -> bounds.apply { union(rect) } }
    }

    private fun snappedStep(step: Float): Int {
        // The floor of 1 avoids dividing by zero when the snap size is 0.
        val snap = snapMode.patternStepSize.coerceAtLeast(1)
        // Rounds down: step 150 with a snap of 64 gives 128.
        return (step.toInt() / snap) * snap
    }

    private fun nearestGridStep(step: Float): Int {
        val snap = snapMode.patternStepSize.coerceAtLeast(1)
        // Rounds to the nearest multiple: 150 gives 128 and 170 gives 192 with a snap of 64;
        // negative drag deltas round the same way.
        return (step / snap).roundToInt() * snap
    }

    /**
     * Clamped at 0, so a touch in the label column maps to step 0.
     */
    private fun xToStep(x: Float): Float = ((x - leftLabelWidthPx) / stepWidthPx).coerceAtLeast(0f)

    private fun stepToX(step: Float): Float = leftLabelWidthPx + step * stepWidthPx

    private fun yToPitch(y: Float): Int =
        (topPitchValue - ((y - headerHeightPx) / rowHeightPx).toInt()).coerceIn(bottomPitchValue, topPitchValue)

    private fun pitchToY(pitch: Int): Float = headerHeightPx + (topPitchValue - pitch) * rowHeightPx

    /**
     * The width is lengthSteps times stepWidthPx, and the height is one row.
     */
    private fun noteRect(note: MidiNoteData): RectF =
        RectF(stepToX(note.startStep.toFloat()), pitchToY(note.pitch), stepToX((note.startStep + note.lengthSteps).toFloat()), pitchToY(note.pitch) + rowHeightPx)

    companion object {
        val BLACK_KEYS = setOf(1, 3, 6, 8, 10)
    }
}
