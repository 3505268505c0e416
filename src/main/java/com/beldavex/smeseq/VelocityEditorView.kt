/*
 * Draws one editable controller lane under the piano roll, scaled to its geometry, and turns
 * touches into edits on the shared PatternData. Velocity lanes show a bar per note and go through
 * handleLegacyTouchEvent, which rewrites note velocities. Other lanes show step-sorted points
 * joined by lines or pitch-bend curves, driven by a TouchMode state machine for handle drags,
 * point drags, long-press marquee selection and freehand or shaped writes. Selected steps, the
 * sticky flag, pastePromptStep and selectionRect together form an action mode reported through
 * actionModeChangedCallback, which cut, copy, paste and delete work on through a private
 * clipboard. Screen positions convert to steps with xToStep/stepToAnchorX and to values 0..127
 * with yToValue/valueToY, inside the band from getVisibleUsableBounds.
 */
package com.beldavex.smeseq

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Until setPattern is called, content drawing and every edit path return early, but the grid,
 * labels and playhead still draw.
 */
class VelocityEditorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * FREE writes values under the finger while it moves. The other modes record a drag and apply
     * it on release, with shapeValue giving the profile. On pitch-bend lanes LINE_CURVE_1 and
     * LINE_CURVE_2 instead store one curved segment between two points, while on other lanes they
     * behave like LINE.
     */
    enum class EditMode {
        FREE,
        LINE,
        LINE_CURVE_1,
        LINE_CURVE_2,
        CURVE,
        SQUARE
    }

    /**
     * Held by reference and edited in place: note velocities, lastNoteVelocity, visibleBars and
     * the point lists in controllerLanes all change directly, so other views see edits once they
     * redraw.
     */
    private var pattern: PatternData? = null
    /**
     * Width of the lane in timing steps and the upper bound for point steps, which
     * upsertControllerPoint clamps to visibleSteps - 1; setVisibleSteps and
     * ensureVisibleBarsForStep are the only writers.
     */
    private var visibleSteps = 128
    private var controllerId: String = ControllerDefinitions.VELOCITY.id

    /**
     * The setter redraws because the mode hint text, the visible curve handles and the effective
     * curve mode of pitch-bend segments all depend on the mode.
     */
    var editMode: EditMode = EditMode.FREE
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Drawn as a line across the lane at the same step as the piano roll's playhead.
     */
    var playheadStep = 0f
        set(value) {
            field = value
            invalidate()
        }

    private val density = resources.displayMetrics.density

    /**
     * Defaults until syncFromPianoRollGeometry copies the piano roll's sizes, so both views line
     * up step for step and row for row.
     */
    private var leftLabelWidth = 88f * density
    private var headerHeight = 36f * density
    private var stepWidth = 22f * density * 2
    private var rowHeight = 36f * density
    /**
     * Used only for the measured height and for placing the note overlay rows in drawNoteOverlay.
     */
    private var totalPitchRows = 37
    private var topPitchValue = 108

    /**
     * Added by stepToAnchorX, so bars, points, hit tests and marquee tests all use the same
     * shifted x for a step.
     */
    private val noteStartOffsetX = 4f * density

    private val overlayPaint = Paint().apply {
        color = Color.TRANSPARENT
        style = Paint.Style.FILL
    }

    private val contentBackgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#26D8D8D8")
        style = Paint.Style.FILL
    }

    private val noteOverlayFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#55B0BEC5")
        style = Paint.Style.FILL
    }

    private val noteOverlayStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#88ECEFF1")
        style = Paint.Style.STROKE
        strokeWidth = 1.25f * density
    }

    private val gridPaint = Paint().apply {
        color = Color.parseColor("#77A0A0A0")
        strokeWidth = 1f * density
    }

    private val strongGridPaint = Paint().apply {
        color = Color.parseColor("#AA7A7A7A")
        strokeWidth = 2f * density
    }

    private val pitchGuidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#CC6F6F6F")
        strokeWidth = 2.6f * density
    }

    private val pitchCenterGuidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#E0555555")
        strokeWidth = 3.3f * density
    }

    private val labelBgPaint = Paint().apply {
        color = Color.parseColor("#33FFFFFF")
        style = Paint.Style.FILL
    }

    private val valuePaint = Paint().apply {
        color = Color.parseColor("#4A90E2")
        style = Paint.Style.FILL
    }

    private val valueStrokePaint = Paint().apply {
        color = Color.parseColor("#2D5F9E")
        style = Paint.Style.STROKE
        strokeWidth = 1.5f * density
    }

    private val valueLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#2D5F9E")
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
    }

    private val pointPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#4A90E2")
        style = Paint.Style.FILL
    }

    private val selectedPointFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FFE082")
        style = Paint.Style.FILL
    }

    private val selectedPointStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FB8C00")
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
    }

    private val controlPointStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#1E88E5")
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
    }

    private val controlPointGuidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#661E88E5")
        style = Paint.Style.STROKE
        strokeWidth = 1.25f * density
    }

    private val selectedColumnPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#22FFB74D")
        style = Paint.Style.FILL
    }

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#303030")
        textSize = 12f * density
        isFakeBoldText = true
    }

    private val previewPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#AAFF9800")
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
    }

    private val previewFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#33FF9800")
        style = Paint.Style.FILL
    }

    private val marqueeFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#3390CAF9")
        style = Paint.Style.FILL
    }

    private val marqueeStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#90CAF9")
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
    }

    /**
     * downX and downY are the raw touch-down position used for the move threshold, while
     * dragStartX and dragStartY are the clamped start that shape edits and the preview use.
     */
    private var touchMode = TouchMode.NONE
    private var downX = 0f
    private var downY = 0f
    private var dragStartX = 0f
    private var dragStartY = 0f
    private var isDragging = false

    /**
     * End of the current shape drag, clamped the same way as the start and updated on every move
     * and on lift.
     */
    private var previewEndX = 0f
    private var previewEndY = 0f

    /**
     * Cleared by cancelPendingMarquee, so marqueeRunnable does nothing if it still runs after the
     * touch has moved, lifted or been cancelled.
     */
    private var longPressEligible = false

    /**
     * Marquee rectangle in view pixels; it exists only during a marquee drag and is drawn only
     * while touchMode is MARQUEE.
     */
    private var selectionRect: RectF? = null
    /**
     * Points are kept by step, not by object; upsertControllerPoint merges writes to the same
     * step, so within one lane a step names at most one point.
     */
    private val selectedControllerSteps = linkedSetOf<Int>()
    /**
     * Holds copies made by copyControllerPoint, so later edits to the lane do not change what gets
     * pasted.
     */
    private val clipboardControllerPoints = mutableListOf<ControllerPointData>()
    /**
     * When set, pasteClipboardAtPlayhead uses it as the paste target in place of the step it is
     * given, and it counts toward isControllerActionModeActive.
     */
    private var pastePromptStep: Int? = null
    /**
     * Keeps action mode active after a marquee even when it selected nothing, until
     * clearControllerActionMode runs.
     */
    private var controllerSelectionModeSticky = false
    /**
     * While true, notifyActionModeChanged reports that the popup cannot show, so it does not
     * appear under the finger during a marquee drag; finishMarqueeSelection and resetTouchState
     * clear it.
     */
    private var deferActionPopupUntilPointerUp = false

    private var marqueeStartX = 0f
    private var marqueeStartY = 0f
    /**
     * Pending fields hold the hit-tested point or handle until the finger passes moveThreshold; a
     * tap that stays inside it selects a point but leaves a handle alone.
     */
    private var pendingPointStep: Int? = null
    private var pendingControlPointStep: Int? = null
    private var dragControlPointStep: Int? = null
    private var dragAnchorPointStep: Int? = null
    private var dragAnchorPointValue = 0
    /**
     * Snapshots taken in beginPointDrag. Each move rebuilds the lane from them rather than from
     * the live list, so a point overwritten by a dragged one comes back once the drag moves on.
     */
    private val dragOriginalSelectedPoints = mutableListOf<ControllerPointData>()
    private val dragOriginalAllPoints = mutableListOf<ControllerPointData>()

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * moveThreshold separates a tap or long press from a drag, and pointHitRadius is half the side
     * of the square hit box around points and handles.
     */
    private val longPressTimeout = ViewConfiguration.getLongPressTimeout().toLong()
    private val moveThreshold = 12f * density
    private val pointHitRadius = 12f * density

    /**
     * Receives short status messages after edits, selections and clipboard actions.
     */
    var statusCallback: ((String) -> Unit)? = null
    /**
     * Called with whether the action popup may show, whether paste is available, and the count of
     * selected steps, as notifyActionModeChanged builds them.
     */
    var actionModeChangedCallback: ((Boolean, Boolean, Int) -> Unit)? = null

    /**
     * A touch on empty space starts in WAIT_EDIT_OR_MARQUEE, which becomes EDIT once the finger
     * moves past moveThreshold, or MARQUEE if the long-press timer fires first. A touch on a point
     * or curve handle starts in a PENDING mode that becomes the matching DRAG mode after the same
     * threshold.
     */
    private enum class TouchMode {
        NONE,
        WAIT_EDIT_OR_MARQUEE,
        EDIT,
        MARQUEE,
        POINT_PENDING,
        POINT_DRAG,
        CONTROL_POINT_PENDING,
        CONTROL_POINT_DRAG
    }

    /**
     * Posted on touch-down in empty space and removed by any move past the threshold, so it only
     * runs for a finger held still. It checks the lane again because the controller may have
     * changed since it was posted. It starts a zero-size rectangle at the clamped down point and
     * defers the popup until lift.
     */
    private val marqueeRunnable = Runnable {
        if (longPressEligible && !currentController().editsVelocity) {
            val (usableTop, usableBottom) = getVisibleUsableBounds()
            val clampedX = downX.coerceIn(leftLabelWidth, width.toFloat())
            val clampedY = downY.coerceIn(usableTop, usableBottom)
            marqueeStartX = clampedX
            marqueeStartY = clampedY
            selectionRect = RectF(clampedX, clampedY, clampedX, clampedY)
            controllerSelectionModeSticky = true
            pastePromptStep = null
            touchMode = TouchMode.MARQUEE
            deferActionPopupUntilPointerUp = true
            isDragging = false
            invalidate()
            notifyActionModeChanged()
            statusCallback?.invoke("框选已启用")
        }
    }

    /**
     * Does not change visibleSteps; the visible range comes from setVisibleSteps or grows through
     * ensureVisibleBarsForStep.
     */
    fun setPattern(pattern: PatternData) {
        this.pattern = pattern
        requestLayout()
        invalidate()
    }

    /**
     * Never goes below one bar: passing 0 gives Timing.STEPS_PER_BAR. A relayout is requested
     * because the measured width depends on this value.
     */
    fun setVisibleSteps(steps: Int) {
        visibleSteps = max(Timing.STEPS_PER_BAR, steps)
        requestLayout()
        invalidate()
    }

    // stepWidth spans 64 timing steps
    private fun timingStepWidthPx(): Float {
        return stepWidth / 64
    }

    /**
     * Drag snapshots and the clipboard need copies, because live points have their value and curve
     * fields changed in place by upsertControllerPoint and updateDraggedControlPoint.
     */
    private fun copyControllerPoint(point: ControllerPointData): ControllerPointData {
        return ControllerPointData(
            point.step,
            point.value,
            point.curveModeToNext,
            point.curveAmountToNext
        )
    }

    /**
     * The id goes through ControllerDefinitions.byId, so the stored id is always whatever that
     * lookup resolves to. The selection is dropped only on a real lane change, because selected
     * steps refer to the old lane's points.
     */
    fun setController(controllerId: String) {
        val resolved = ControllerDefinitions.byId(controllerId).id
        val controllerChanged = this.controllerId != resolved
        if (controllerChanged) {
            clearControllerActionMode()
        }
        this.controllerId = resolved
        invalidate()
    }

    fun refreshFromPattern() {
        requestLayout()
        invalidate()
    }


    /**
     * The timing step width is stored back as stepWidth, so timingStepWidthPx returns exactly the
     * given value: 0.5 px becomes a stepWidth of 32.
     */
    fun syncFromPianoRollGeometry(
        leftLabelWidthPx: Float,
        headerHeightPx: Float,
        timingStepWidthPx: Float,
        rowHeightPx: Float,
        totalPitchRows: Int
    ) {
        this.leftLabelWidth = leftLabelWidthPx
        this.headerHeight = headerHeightPx
        this.stepWidth = timingStepWidthPx * 64
        this.rowHeight = rowHeightPx
        this.totalPitchRows = totalPitchRows
        // Worked example: 37 rows gives a topPitchValue of 60, so drawNoteOverlay shows pitches
        // 24..60.
        this.topPitchValue = totalPitchRows + 23
        requestLayout()
        invalidate()
    }

    /**
     * Lets the host decide whether to offer paste before calling pasteClipboardAtPlayhead.
     */
    fun hasControllerClipboardData(): Boolean = clipboardControllerPoints.isNotEmpty()

    fun isControllerActionModeActive(): Boolean {
        return controllerSelectionModeSticky ||
            selectedControllerSteps.isNotEmpty() ||
            pastePromptStep != null ||
            selectionRect != null
    }

    /**
     * The clipboard is replaced, not appended to. If no selected step matches a point in the lane,
     * nothing changes and the old clipboard stays.
     */
    fun cutSelectedPoints() {
        val points = currentControllerPointsMutable() ?: return
        val selected = points.filter { selectedControllerSteps.contains(it.step) }
        if (selected.isEmpty()) return
        clipboardControllerPoints.clear()
        clipboardControllerPoints.addAll(selected.map { copyControllerPoint(it) })
        pastePromptStep = null
        points.removeAll { selectedControllerSteps.contains(it.step) }
        selectedControllerSteps.clear()
        selectionRect = null
        if (points.size > 1) points.sortBy { it.step }
        invalidate()
        notifyActionModeChanged()
        statusCallback?.invoke(context.getString(R.string.status_points_cut, clipboardControllerPoints.size))
    }

    /**
     * Unlike cut, the selection and the lane stay as they are; only the clipboard and the paste
     * availability reported to the host change.
     */
    fun copySelectedPoints() {
        val points = currentControllerPointsMutable() ?: return
        val selected = points.filter { selectedControllerSteps.contains(it.step) }
        if (selected.isEmpty()) return
        clipboardControllerPoints.clear()
        clipboardControllerPoints.addAll(selected.map { copyControllerPoint(it) })
        pastePromptStep = null
        notifyActionModeChanged()
        statusCallback?.invoke(context.getString(R.string.status_points_copied, clipboardControllerPoints.size))
    }

    /**
     * The reported count is the number of selected steps, taken before removal, not the number of
     * points actually removed.
     */
    fun deleteSelectedPoints() {
        val points = currentControllerPointsMutable() ?: return
        val selectedCount = selectedControllerSteps.size
        if (selectedCount == 0) return
        points.removeAll { selectedControllerSteps.contains(it.step) }
        selectedControllerSteps.clear()
        selectionRect = null
        if (points.size > 1) points.sortBy { it.step }
        invalidate()
        notifyActionModeChanged()
        statusCallback?.invoke(context.getString(R.string.status_points_deleted, selectedCount))
    }

    /**
     * The clipboard is shifted so its earliest point lands on the target and the gaps between
     * points are kept. With clipboard steps 16 and 20 and a target of 64, the offset is 48 and the
     * points land on 64 and 68. The pasted points become the new selection.
     */
    fun pasteClipboardAtPlayhead(playheadStep: Int) {
        if (clipboardControllerPoints.isEmpty()) return
        val points = currentControllerPointsMutable(createIfMissing = true) ?: return
        val targetStep = pastePromptStep ?: playheadStep
        // minOf is safe here because an empty clipboard has already returned.
        val firstStep = clipboardControllerPoints.minOf { it.step }
        val offset = targetStep - firstStep
        selectedControllerSteps.clear()
        var lastPastedStep = 0
        clipboardControllerPoints.forEach { source ->
            val pastedStep = max(0, source.step + offset)
            // Called before the upsert, because upsertControllerPoint clamps steps to visibleSteps
            // - 1.
            ensureVisibleBarsForStep(pastedStep)
            val point = upsertControllerPoint(points, pastedStep, source.value)
            point.curveModeToNext = source.curveModeToNext
            point.curveAmountToNext = source.curveAmountToNext
            selectedControllerSteps.add(pastedStep)
            lastPastedStep = max(lastPastedStep, pastedStep)
        }
        if (points.size > 1) points.sortBy { it.step }
        pastePromptStep = null
        requestLayout()
        invalidate()
        notifyActionModeChanged()
        statusCallback?.invoke(context.getString(R.string.status_points_pasted, clipboardControllerPoints.size, targetStep + 1))
    }

    /**
     * Returns early when nothing is active, so the host gets no extra callback.
     */
    fun clearControllerActionMode() {
        if (!controllerSelectionModeSticky && selectedControllerSteps.isEmpty() && pastePromptStep == null && selectionRect == null) return
        selectedControllerSteps.clear()
        pastePromptStep = null
        selectionRect = null
        controllerSelectionModeSticky = false
        invalidate()
        notifyActionModeChanged()
    }

    /**
     * The desired size comes from the step count and the pitch rows, and resolveSize lets the
     * parent's constraints limit it. For example, 256 visible steps at 0.5 px each, with an 88 px
     * label column, asks for 216 px of width.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val totalWidth = leftLabelWidth + visibleSteps * timingStepWidthPx()
        val totalHeight = headerHeight + totalPitchRows * rowHeight
        setMeasuredDimension(
            resolveSize(totalWidth.toInt(), widthMeasureSpec),
            resolveSize(totalHeight.toInt(), heightMeasureSpec)
        )
    }

    /**
     * Layers are painted from back to front: grid, note overlay, values, shape preview, marquee,
     * and the playhead on top.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), overlayPaint)
        drawGrid(canvas)
        drawNoteOverlay(canvas)

        if (currentController().editsVelocity) {
            drawVelocityBars(canvas)
        } else {
            drawControllerPoints(canvas)
        }
        drawPreview(canvas)
        drawSelectionRect(canvas)
        // The playhead uses the plain step position without noteStartOffsetX, so it lines up with
        // the grid lines, not with the point anchors.
        val playheadX = leftLabelWidth + playheadStep * timingStepWidthPx()
        canvas.drawLine(playheadX, headerHeight, playheadX, height.toFloat(), previewPaint)
    }

    private fun currentController(): ControllerLaneDefinition {
        return ControllerDefinitions.byId(controllerId)
    }

    /**
     * Returns null for velocity lanes and when no pattern is set, so every point operation built
     * on it does nothing there. With createIfMissing, an empty list is stored in the pattern under
     * the lane's storageId.
     */
    private fun currentControllerPointsMutable(createIfMissing: Boolean = false): MutableList<ControllerPointData>? {
        val currentPattern = pattern ?: return null
        val lane = currentController()
        if (lane.editsVelocity) return null
        val key = lane.storageId
        return if (createIfMissing) {
            currentPattern.controllerLanes.getOrPut(key) { mutableListOf() }
        } else {
            currentPattern.controllerLanes[key]
        }
    }

    /**
     * The value band keeps 4 dp of padding above and below. Every value-to-pixel and
     * pixel-to-value conversion and every clamp of touch y goes through this band.
     */
    private fun getVisibleUsableBounds(): Pair<Float, Float> {
        val topPadding = 4f * density
        val bottomPadding = 4f * density
        val usableTop = headerHeight + topPadding
        val usableBottom = height - bottomPadding
        // In a view too short for the padding, the band becomes header to height, at least 1 px
        // tall, so the division in yToValue never divides by zero. For example, at density 1 with
        // a header of 36 and a height of 38, the band is 36..38.
        return if (usableBottom <= usableTop) {
            Pair(headerHeight, max(headerHeight + 1f, height.toFloat()))
        } else {
            Pair(usableTop, usableBottom)
        }
    }

    /**
     * Paints the backgrounds, the lane name and mode hint, vertical step lines, horizontal value
     * guides and border lines, ending 4 dp below the usable band.
     */
    private fun drawGrid(canvas: Canvas) {
        val start = leftLabelWidth
        val top = headerHeight
        val (_, pitchUsableBottom) = getVisibleUsableBounds()
        val bottom = pitchUsableBottom + 4f * density
        val lane = currentController()

        canvas.drawRect(start, top, width.toFloat(), bottom, contentBackgroundPaint)
        canvas.drawRect(0f, 0f, leftLabelWidth, headerHeight, labelBgPaint)
        canvas.drawRect(0f, headerHeight, leftLabelWidth, bottom, labelBgPaint)
        canvas.drawText(
            ControllerDefinitions.localizedDisplayName(context, lane),
            10f * density,
            23f * density,
            textPaint
        )

        val patternEditModeHint = when (editMode) {
            EditMode.FREE -> "Mode: Free"
            EditMode.LINE -> "Mode: Line"
            EditMode.LINE_CURVE_1 -> "Mode: Line - Curve 1"
            EditMode.LINE_CURVE_2 -> "Mode: Line - Curve 2"
            EditMode.CURVE -> "Mode: Curve"
            EditMode.SQUARE -> "Mode: Square"
        }
        // The hint sits 100 dp from the right edge, but never inside the label column on a narrow
        // view.
        val hintX = max(leftLabelWidth + 8f * density, width - 100f * density)
        canvas.drawText(
            patternEditModeHint,
            hintX,
            23f * density,
            textPaint
        )

        val patternSnapResolution = currentPatternSnapMode()
        // OFF falls back to a line every 64 timing steps, the same span that stepWidth covers.
        val gridStepInterval = when (patternSnapResolution) {
            SnapResolution.BAR -> Timing.STEPS_PER_BAR
            SnapResolution.BEAT -> Timing.STEPS_PER_BEAT
            SnapResolution.EIGHTH -> Timing.STEPS_PER_EIGHTH
            SnapResolution.SIXTEENTH -> Timing.STEPS_PER_SIXTEENTH
            SnapResolution.THIRTY_SECOND -> Timing.STEPS_PER_THIRTY_SECOND
            SnapResolution.OFF -> 64
        }

        // The range includes visibleSteps, so the closing line at the right end is drawn; the bar
        // label is skipped there because no bar starts at that step.
        for (step in 0..visibleSteps) {
            val x = start + step * timingStepWidthPx()
            val isBar = step % Timing.STEPS_PER_BAR == 0
            val isBeat = step % Timing.STEPS_PER_BEAT == 0
            val isGrid = step % gridStepInterval == 0

            val paint = when {
                isBar -> strongGridPaint
                isBeat -> strongGridPaint
                isGrid -> gridPaint
                else -> gridPaint
            }

            if (isGrid || isBeat || isBar) {
                canvas.drawLine(x, 0f, x, bottom, paint)
            }

            // Bar numbers start at 1, so step 0 is labelled B1.
            if (isBar && step < visibleSteps) {
                val barNumber = step / Timing.STEPS_PER_BAR + 1
                canvas.drawText("B$barNumber", x + 6f * density, top - 8f * density, textPaint)
            }
        }

        // Pitch-bend lanes take their guides from ControllerDefinitions and draw the 64 guide
        // thicker as the centre. Other lanes use five fixed values, with 0, 64 and 127 drawn
        // strong.
        val guides = if (lane.isPitchBend) {
            ControllerDefinitions.pitchBendDisplayLabels()
        } else listOf(127 to "127", 96 to "96", 64 to "64", 32 to "32", 0 to "0")
        guides.forEach { (value, label) ->
            val y = valueToY(value)
            val guidePaint = if (lane.isPitchBend) {
                if (value == 64) pitchCenterGuidePaint else pitchGuidePaint
            } else if (value == 0 || value == 64 || value == 127) {
                strongGridPaint
            } else {
                gridPaint
            }
            canvas.drawLine(start, y, width.toFloat(), y, guidePaint)
            canvas.drawText(label, 10f * density, y - 4f * density, textPaint)
        }

        canvas.drawLine(start, 0f, start, bottom, strongGridPaint)
        canvas.drawLine(0f, top, width.toFloat(), top, strongGridPaint)
        canvas.drawLine(start, bottom - 1f, width.toFloat(), bottom - 1f, strongGridPaint)
    }

    /**
     * Rows count down from topPitchValue. With topPitchValue 60 and a note of pitch 58, the row is
     * 2, so its box starts 2 × rowHeight + 3 dp below the header. Notes outside the visible pitch
     * range are skipped, and boxes clipped to nothing are not drawn.
     */
    private fun drawNoteOverlay(canvas: Canvas) {
        val currentPattern = pattern ?: return
        if (currentPattern.notes.isEmpty()) return

        val minVisiblePitch = topPitchValue - totalPitchRows + 1
        val maxVisiblePitch = topPitchValue
        val contentTop = headerHeight
        val contentBottom = height.toFloat()
        val overlayLeft = leftLabelWidth
        val overlayRight = width.toFloat()
        val inset = 2f * density
        val verticalInset = 3f * density

        currentPattern.notes
            .asSequence()
            .sortedBy { it.startStep }
            .forEach { note ->
                if (note.pitch !in minVisiblePitch..maxVisiblePitch) return@forEach
                // The sorting above only sets the order in which overlapping boxes are painted.
                val row = topPitchValue - note.pitch
                val left = (leftLabelWidth + note.startStep * timingStepWidthPx() + inset)
                    .coerceAtLeast(overlayLeft)
                val right = (left + note.lengthSteps * timingStepWidthPx() - inset * 2f)
                    .coerceAtMost(overlayRight)
                if (right <= left) return@forEach

                val top = (headerHeight + row * rowHeight + verticalInset).coerceAtLeast(contentTop)
                val bottom = (top + rowHeight - verticalInset * 2f).coerceAtMost(contentBottom)
                if (bottom <= top) return@forEach

                canvas.drawRoundRect(left, top, right, bottom, 4f * density, 4f * density, noteOverlayFillPaint)
                canvas.drawRoundRect(left, top, right, bottom, 4f * density, 4f * density, noteOverlayStrokePaint)
            }
    }

    /**
     * Each bar is centred on its note's anchor and reaches from the velocity's y down to just
     * below the usable band.
     */
    private fun drawVelocityBars(canvas: Canvas) {
        val notes = pattern?.notes ?: return
        if (notes.isEmpty()) return

        notes.sortedBy { it.startStep }.forEach { note ->
            val centerX = stepToAnchorX(note.startStep.toFloat())
            // barWidth is half the bar's width: 32% of one timing step, kept between 4 and 10 dp.
            val barWidth = (timingStepWidthPx() * 0.32f).coerceIn(4f * density, 10f * density)
            val left = (centerX - barWidth).coerceAtLeast(leftLabelWidth)
            val right = (centerX + barWidth).coerceAtMost(width.toFloat())
            val top = valueToY(note.velocity)
            val (_, usableBottom) = getVisibleUsableBounds()
            val bottom = usableBottom + 2f * density

            canvas.drawRect(left, top, right, bottom, valuePaint)
            canvas.drawRect(left, top, right, bottom, valueStrokePaint)
        }
    }

    /**
     * Draws from a sorted copy, so the stored lane order is not touched. A segment is drawn as a
     * curve only on pitch-bend lanes whose start point stores curve mode 1 or 2 and whose span is
     * more than 1 px; all other segments are straight lines.
     */
    private fun drawControllerPoints(canvas: Canvas) {
        val currentPattern = pattern ?: return
        val lane = currentController()
        val points = currentPattern.controllerLanes[lane.storageId].orEmpty().sortedBy { it.step }
        if (points.isEmpty()) return

        // A single point has no segments, so only its dot and selection ring are drawn.
        if (points.size == 1) {
            val point = points.first()
            val x = stepToAnchorX(point.step.toFloat())
            val y = valueToY(point.value)
            if (selectedControllerSteps.contains(point.step)) {
                canvas.drawCircle(x, y, 9f * density, selectedPointFillPaint)
                canvas.drawCircle(x, y, 9f * density, selectedPointStrokePaint)
            }
            canvas.drawCircle(x, y, 6f * density, pointPaint)
            return
        }

        for (i in 0 until points.lastIndex) {
            val startPoint = points[i]
            val endPoint = points[i + 1]
            val startX = stepToAnchorX(startPoint.step.toFloat())
            val startY = valueToY(startPoint.value)
            val endX = stepToAnchorX(endPoint.step.toFloat())
            val endY = valueToY(endPoint.value)
            val curveMode = startPoint.curveModeToNext
            val amount = startPoint.curveAmountToNext
            // The curve itself follows the stored curve mode only, so an unstored curve from the
            // current edit mode shows a handle but a straight line.
            if (lane.isPitchBend && (curveMode == 1 || curveMode == 2) && abs(endX - startX) > 1f) {
                canvas.drawPath(buildCurvePath(startX, startY, endX, endY, curveMode, amount), valueLinePaint)
            } else {
                canvas.drawLine(startX, startY, endX, endY, valueLinePaint)
            }

            // Handles use the effective mode, so in LINE_CURVE modes even straight segments show a
            // handle at their middle that can be dragged into a curve.
            val segmentCurveMode = effectiveCurveModeForSegment(startPoint)
            if (canAdjustPitchCurveInCurrentMode() && segmentCurveMode in 1..2 && abs(endX - startX) > 1f) {
                val spec = buildCurveSpec(startX, startY, endX, endY, segmentCurveMode, effectiveCurveAmountForSegment(startPoint))
                canvas.drawLine(spec.midX, spec.midY, spec.handleX, spec.handleY, controlPointGuidePaint)
                canvas.drawCircle(spec.handleX, spec.handleY, 6.5f * density, controlPointStrokePaint)
            }
        }

        points.forEach { point ->
            val x = stepToAnchorX(point.step.toFloat())
            val y = valueToY(point.value)
            if (selectedControllerSteps.contains(point.step)) {
                canvas.drawCircle(x, y, 9f * density, selectedPointFillPaint)
                canvas.drawCircle(x, y, 9f * density, selectedPointStrokePaint)
            }
            canvas.drawCircle(x, y, 6f * density, pointPaint)
        }
    }

    /**
     * Handles are shown and hit-tested only on pitch-bend lanes, and only in FREE and the two
     * LINE_CURVE modes.
     */
    private fun canAdjustPitchCurveInCurrentMode(): Boolean {
        return currentController().isPitchBend &&
            (editMode == EditMode.FREE || editMode == EditMode.LINE_CURVE_1 || editMode == EditMode.LINE_CURVE_2)
    }

    /**
     * A curve mode stored on the point wins. Otherwise a LINE_CURVE edit mode supplies its own
     * mode, and everything else is straight (0). Non-pitch-bend lanes always get the stored value
     * back.
     */
    private fun effectiveCurveModeForSegment(point: ControllerPointData): Int {
        if (!currentController().isPitchBend) return point.curveModeToNext
        return when {
            point.curveModeToNext in 1..2 -> point.curveModeToNext
            editMode == EditMode.LINE_CURVE_1 -> 1
            editMode == EditMode.LINE_CURVE_2 -> 2
            else -> 0
        }
    }

    /**
     * A segment with no stored curve gets 64, which curveProgress treats as a straight line.
     */
    private fun effectiveCurveAmountForSegment(point: ControllerPointData): Int {
        return if (point.curveModeToNext in 1..2) {
            point.curveAmountToNext.coerceIn(0, 127)
        } else {
            64
        }
    }

    /**
     * Maps a segment fraction t to a value fraction. The amount becomes a shape s = (amount - 64)
     * / 63 in -1..1, and the power is 1 + |s| × 14 for mode 1 or × 4 for mode 2. A positive s
     * eases out, a negative s eases in, and 64 is linear.
     */
    private fun curveProgress(mode: Int, amount: Int, t: Float): Float {
        val clamped = t.coerceIn(0f, 1f)
        if (mode !in 1..2) return clamped
        val clampedAmount = amount.coerceIn(0, 127)
        // Worked number: mode 2 with amount 127 gives s = 1 and power 5, so t = 0.5 gives 1 -
        // 0.5^5 = 0.96875. Amount 0 gives s = -64/63, clamped to -1, and returns 0.03125.
        val shapeValue = ((clampedAmount - 64f) / 63f).coerceIn(-1f, 1f)
        if (abs(shapeValue) < 0.0001f) return clamped
        // Mode 1 bends much harder: amount 127 gives power 15, so the middle already sits at about
        // 0.99997 of the way.
        val exponent = if (mode == 1) 14f else 4f
        val power = 1f + abs(shapeValue) * exponent
        return if (shapeValue >= 0f) {
            1f - (1f - clamped).pow(power)
        } else {
            clamped.pow(power)
        }
    }

    // The handle sits at the segment's horizontal middle, at the curve's height there
    private fun buildCurveSpec(startX: Float, startY: Float, endX: Float, endY: Float, mode: Int, amount: Int): CurveSpec {
        val midX = (startX + endX) * 0.5f
        // The handle's height is the curve's progress at t = 0.5, so amount 64 puts it on the
        // chord midpoint and the guide line from mid to handle has zero length.
        val handleY = startY + (endY - startY) * curveProgress(mode, amount, 0.5f)
        return CurveSpec(midX = midX, midY = (startY + endY) * 0.5f, handleX = midX, handleY = handleY)
    }

    /**
     * Approximates the curve with 24 straight pieces; x moves evenly with t while y follows
     * curveProgress, so buildCurveSpec's handle lies on this path.
     */
    private fun buildCurvePath(startX: Float, startY: Float, endX: Float, endY: Float, mode: Int, amount: Int): Path {
        val path = Path()
        path.moveTo(startX, startY)
        val steps = 24
        for (index in 1..steps) {
            val t = index / steps.toFloat()
            val x = startX + (endX - startX) * t
            val y = startY + (endY - startY) * curveProgress(mode, amount, t)
            path.lineTo(x, y)
        }
        return path
    }

    /**
     * Inverts curveProgress by trying all 128 amounts at t = 0.5 and keeping the closest. The
     * strict comparison keeps the lowest amount on ties. A target of 0.5 returns 64 exactly.
     */
    private fun curveAmountFromHandle(mode: Int, targetProgress: Float): Int {
        var bestAmount = 64
        var bestDistance = Float.MAX_VALUE
        for (amount in 0..127) {
            val distance = abs(curveProgress(mode, amount, 0.5f) - targetProgress)
            if (distance < bestDistance) {
                bestDistance = distance
                bestAmount = amount
            }
        }
        return bestAmount
    }

    /**
     * Shown only while a shape-mode drag is in EDIT. The endpoints are clamped like the edit code
     * clamps them, so the preview matches what applyShapeEdit will write.
     */
    private fun drawPreview(canvas: Canvas) {
        if (!isDragging || editMode == EditMode.FREE || touchMode != TouchMode.EDIT) return

        val startX = dragStartX.coerceIn(leftLabelWidth, width.toFloat())
        val endX = previewEndX.coerceIn(leftLabelWidth, width.toFloat())

        val (usableTop, usableBottom) = getVisibleUsableBounds()
        val startY = dragStartY.coerceIn(usableTop, usableBottom)
        val endY = previewEndY.coerceIn(usableTop, usableBottom)

        when (editMode) {
            EditMode.FREE -> Unit
            EditMode.LINE -> canvas.drawLine(startX, startY, endX, endY, previewPaint)
            EditMode.LINE_CURVE_1, EditMode.LINE_CURVE_2 -> {
                val mode = if (editMode == EditMode.LINE_CURVE_1) 1 else 2
                // The preview always uses amount 64, so a LINE_CURVE preview is a straight line
                // with its handle at the midpoint, the same shape applyShapeEdit first stores.
                val spec = buildCurveSpec(startX, startY, endX, endY, mode, 64)
                canvas.drawPath(buildCurvePath(startX, startY, endX, endY, mode, 64), previewPaint)
                canvas.drawCircle(spec.handleX, spec.handleY, 6.5f * density, controlPointStrokePaint)
            }
            EditMode.CURVE -> {
                val path = Path()
                val midX = (startX + endX) / 2f
                path.moveTo(startX, startY)
                path.cubicTo(midX, startY, midX, endY, endX, endY)
                canvas.drawPath(path, previewPaint)
            }
            EditMode.SQUARE -> {
                val path = Path()
                val midX = (startX + endX) / 2f
                path.moveTo(startX, startY)
                path.lineTo(midX, startY)
                path.lineTo(midX, endY)
                path.lineTo(endX, endY)
                canvas.drawPath(path, previewPaint)
            }
        }

        // The tinted band marks the horizontal span that the shape will overwrite.
        canvas.drawRect(min(startX, endX), usableTop, max(startX, endX), usableBottom, previewFillPaint)
    }

    /**
     * The mode check keeps a leftover rectangle from being drawn once the touch has ended.
     */
    private fun drawSelectionRect(canvas: Canvas) {
        val rect = selectionRect ?: return
        if (touchMode != TouchMode.MARQUEE) return
        canvas.drawRect(rect, marqueeFillPaint)
        canvas.drawRect(rect, marqueeStrokePaint)
    }

    /**
     * Velocity lanes are handed off at once. On other lanes, touch-down hit-tests curve handles
     * first, then points, then falls back to empty space.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val lane = currentController()
        if (lane.editsVelocity) {
            return handleLegacyTouchEvent(event)
        }

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps a scrolling parent from taking the gesture; resetTouchState gives it back
                // on lift or cancel.
                parent?.requestDisallowInterceptTouchEvent(true)
                cancelPendingMarquee()
                downX = event.x
                downY = event.y
                // Handles take priority over points because a handle can lie within pointHitRadius
                // of an endpoint on short or flat segments.
                pendingControlPointStep = findControlPointNear(event.x, event.y)
                if (pendingControlPointStep != null) {
                    touchMode = TouchMode.CONTROL_POINT_PENDING
                    return true
                }
                pendingPointStep = findControllerPointNear(event.x, event.y)?.step
                if (pendingPointStep != null) {
                    touchMode = TouchMode.POINT_PENDING
                    return true
                }

                touchMode = TouchMode.WAIT_EDIT_OR_MARQUEE
                // The long-press marquee is armed only outside action mode; in action mode a still
                // tap on empty space exits it instead (see ACTION_UP).
                if (!isControllerActionModeActive()) {
                    longPressEligible = true
                    mainHandler.postDelayed(marqueeRunnable, longPressTimeout)
                }
                val (usableTop, usableBottom) = getVisibleUsableBounds()
                dragStartX = event.x.coerceAtLeast(leftLabelWidth)
                dragStartY = event.y.coerceIn(usableTop, usableBottom)
                previewEndX = dragStartX
                previewEndY = dragStartY
                isDragging = false
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                when (touchMode) {
                    TouchMode.CONTROL_POINT_PENDING -> {
                        val moved = abs(event.x - downX) > moveThreshold || abs(event.y - downY) > moveThreshold
                        if (moved) {
                            dragControlPointStep = pendingControlPointStep
                            touchMode = TouchMode.CONTROL_POINT_DRAG
                            updateDraggedControlPoint(event.x, event.y)
                        }
                    }
                    TouchMode.CONTROL_POINT_DRAG -> updateDraggedControlPoint(event.x, event.y)
                    TouchMode.POINT_PENDING -> {
                        val moved = abs(event.x - downX) > moveThreshold || abs(event.y - downY) > moveThreshold
                        if (moved) {
                            beginPointDrag()
                            updateDraggedControllerPoints(event.x, event.y)
                            touchMode = TouchMode.POINT_DRAG
                        }
                    }
                    TouchMode.POINT_DRAG -> updateDraggedControllerPoints(event.x, event.y)
                    TouchMode.WAIT_EDIT_OR_MARQUEE -> {
                        val moved = abs(event.x - downX) > moveThreshold || abs(event.y - downY) > moveThreshold
                        if (moved) {
                            cancelPendingMarquee()
                            touchMode = TouchMode.EDIT
                            isDragging = true
                            val (usableTop, usableBottom) = getVisibleUsableBounds()
                            previewEndX = event.x.coerceAtLeast(leftLabelWidth)
                            previewEndY = event.y.coerceIn(usableTop, usableBottom)
                            // In FREE mode the first write happens only once the finger passes the
                            // threshold, so a long press that becomes a marquee writes nothing.
                            if (editMode == EditMode.FREE) {
                                applyFreeEdit(event.x, event.y)
                            }
                            invalidate()
                        }
                    }
                    TouchMode.EDIT -> {
                        val (usableTop, usableBottom) = getVisibleUsableBounds()
                        previewEndX = event.x.coerceAtLeast(leftLabelWidth)
                        previewEndY = event.y.coerceIn(usableTop, usableBottom)
                        if (editMode == EditMode.FREE) {
                            applyFreeEdit(event.x, event.y)
                        }
                        invalidate()
                    }
                    TouchMode.MARQUEE -> updateMarqueeSelection(event.x, event.y)
                    else -> Unit
                }
                return true
            }
            // The pending long press is cancelled first, so a lift just before the timeout cannot
            // start a marquee afterwards.
            MotionEvent.ACTION_UP -> {
                cancelPendingMarquee()
                when (touchMode) {
                    TouchMode.CONTROL_POINT_DRAG -> statusCallback?.invoke("Curve adjusted")
                    TouchMode.CONTROL_POINT_PENDING -> Unit
                    // A tap on a point selects only that point; a tap on a handle
                    // (CONTROL_POINT_PENDING) does nothing.
                    TouchMode.POINT_PENDING -> {
                        val moved = abs(event.x - downX) > moveThreshold || abs(event.y - downY) > moveThreshold
                        if (!moved) {
                            pendingPointStep?.let { selectSingleControllerPoint(it) }
                        }
                    }
                    TouchMode.POINT_DRAG -> finishPointDrag()
                    TouchMode.MARQUEE -> finishMarqueeSelection()
                    // A touch that never passed the threshold and never turned into a marquee
                    // still edits on lift, unless it only served to leave action mode.
                    TouchMode.WAIT_EDIT_OR_MARQUEE -> {
                        val moved = abs(event.x - downX) > moveThreshold || abs(event.y - downY) > moveThreshold
                        // A still tap in action mode clears the selection and returns before any
                        // edit, so leaving selection mode never writes a point.
                        if (!moved && isControllerActionModeActive()) {
                            clearControllerActionMode()
                            statusCallback?.invoke("Exited selection mode")
                            resetTouchState()
                            performClick()
                            return true
                        }
                        // For a still tap, start and end are the same, so applyShapeEdit finds a
                        // span under 2 dp and changes nothing; in FREE mode one point is written
                        // at the lift position.
                        val (usableTop, usableBottom) = getVisibleUsableBounds()
                        previewEndX = event.x.coerceAtLeast(leftLabelWidth)
                        previewEndY = event.y.coerceIn(usableTop, usableBottom)
                        touchMode = TouchMode.EDIT
                        isDragging = true
                        if (editMode == EditMode.FREE) {
                            applyFreeEdit(event.x, event.y)
                        } else {
                            applyShapeEdit()
                        }
                    }
                    TouchMode.EDIT -> {
                        if (editMode != EditMode.FREE) {
                            val (usableTop, usableBottom) = getVisibleUsableBounds()
                            previewEndX = event.x.coerceAtLeast(leftLabelWidth)
                            previewEndY = event.y.coerceIn(usableTop, usableBottom)
                            applyShapeEdit()
                        }
                    }
                    else -> Unit
                }
                resetTouchState()
                performClick()
                return true
            }
            // Values already written by FREE moves stay; only pending shape edits, drags and the
            // marquee are dropped.
            MotionEvent.ACTION_CANCEL -> {
                cancelPendingMarquee()
                resetTouchState()
                invalidate()
                return true
            }
        }

        // Other actions, such as extra pointers, go to the default View handling.
        return super.onTouchEvent(event)
    }

    /**
     * Velocity lanes have no selection or marquee: FREE writes on down and on every move, while
     * shape modes apply once on lift from the recorded drag.
     */
    private fun handleLegacyTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                val (usableTop, usableBottom) = getVisibleUsableBounds()
                dragStartX = event.x.coerceAtLeast(leftLabelWidth)
                dragStartY = event.y.coerceIn(usableTop, usableBottom)
                previewEndX = dragStartX
                previewEndY = dragStartY
                isDragging = true
                // Unlike controller lanes, FREE writes right away on touch-down here.
                if (editMode == EditMode.FREE) {
                    applyFreeEdit(event.x, event.y)
                }
                invalidate()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!isDragging) return true
                val (usableTop, usableBottom) = getVisibleUsableBounds()
                previewEndX = event.x.coerceAtLeast(leftLabelWidth)
                previewEndY = event.y.coerceIn(usableTop, usableBottom)
                if (editMode == EditMode.FREE) {
                    applyFreeEdit(event.x, event.y)
                }
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP -> {
                if (isDragging && editMode != EditMode.FREE) {
                    val (usableTop, usableBottom) = getVisibleUsableBounds()
                    previewEndX = event.x.coerceAtLeast(leftLabelWidth)
                    previewEndY = event.y.coerceIn(usableTop, usableBottom)
                    applyShapeEdit()
                }
                isDragging = false
                parent?.requestDisallowInterceptTouchEvent(false)
                invalidate()
                performClick()
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                isDragging = false
                parent?.requestDisallowInterceptTouchEvent(false)
                invalidate()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * Overridden so performClick, called on every lift, always reports the click as handled after
     * the normal accessibility processing.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /**
     * Both the queued runnable and the eligibility flag are cleared, so the marquee cannot start
     * from a stale long press.
     */
    private fun cancelPendingMarquee() {
        mainHandler.removeCallbacks(marqueeRunnable)
        longPressEligible = false
    }

    /**
     * Ends only the gesture; the selection, sticky flag and clipboard stay as they are.
     */
    private fun resetTouchState() {
        touchMode = TouchMode.NONE
        deferActionPopupUntilPointerUp = false
        isDragging = false
        pendingPointStep = null
        pendingControlPointStep = null
        dragControlPointStep = null
        dragAnchorPointStep = null
        dragAnchorPointValue = 0
        dragOriginalSelectedPoints.clear()
        dragOriginalAllPoints.clear()
        parent?.requestDisallowInterceptTouchEvent(false)
    }

    /**
     * Returns the step of the segment's start point, which is where the curve mode and amount are
     * stored. Segments are checked in step order, so the first hit wins.
     */
    private fun findControlPointNear(x: Float, y: Float): Int? {
        if (!canAdjustPitchCurveInCurrentMode()) return null
        val points = currentControllerPointsMutable()?.sortedBy { it.step } ?: return null
        for (i in 0 until points.lastIndex) {
            val point = points[i]
            val mode = effectiveCurveModeForSegment(point)
            if (mode !in 1..2) continue
            val next = points[i + 1]
            val startX = stepToAnchorX(point.step.toFloat())
            val startY = valueToY(point.value)
            val endX = stepToAnchorX(next.step.toFloat())
            val endY = valueToY(next.value)
            if (abs(endX - startX) <= 1f) continue
            val spec = buildCurveSpec(startX, startY, endX, endY, mode, effectiveCurveAmountForSegment(point))
            if (abs(x - spec.handleX) <= pointHitRadius && abs(y - spec.handleY) <= pointHitRadius) {
                return point.step
            }
        }
        return null
    }

    /**
     * Looks up the segment by its start step on every move and needs a following point; a start
     * point that became the last one stops the drag from changing anything. It relies on the live
     * list being in step order, which the edit paths here keep by sorting after changes.
     */
    private fun updateDraggedControlPoint(x: Float, y: Float) {
        val points = currentControllerPointsMutable() ?: return
        val sourceStep = dragControlPointStep ?: return
        val sourceIndex = points.indexOfFirst { it.step == sourceStep }
        if (sourceIndex < 0 || sourceIndex >= points.lastIndex) return
        val source = points[sourceIndex]
        val target = points[sourceIndex + 1]
        val startX = stepToAnchorX(source.step.toFloat())
        val startY = valueToY(source.value)
        val endX = stepToAnchorX(target.step.toFloat())
        val endY = valueToY(target.value)
        val mode = effectiveCurveModeForSegment(source)
        if (mode !in 1..2 || abs(endX - startX) <= 1f) return
        // Storing the effective mode turns a straight segment into a real curve the first time its
        // handle is dragged in a LINE_CURVE mode.
        source.curveModeToNext = mode
        // Only the vertical handle position shapes the curve
        val clampedY = y.coerceIn(min(startY, endY), max(startY, endY))
        val span = endY - startY
        // Example: with the start at y 100, the end at y 200 and the finger at y 175, the progress
        // is 0.75, and the stored amount is the one whose midpoint is closest to 0.75.
        val targetProgress = if (abs(span) < 0.001f) 0.5f else ((clampedY - startY) / span).coerceIn(0f, 1f)
        source.curveAmountToNext = curveAmountFromHandle(mode, targetProgress)
        invalidate()
    }

    /**
     * Uses a square hit box around each anchor, not a circle.
     */
    private fun findControllerPointNear(x: Float, y: Float): ControllerPointData? {
        val points = currentControllerPointsMutable() ?: return null
        // Searching from the back means the later entry, the higher step in a sorted lane, wins
        // when two hit boxes overlap.
        return points.asReversed().firstOrNull { point ->
            val px = stepToAnchorX(point.step.toFloat())
            val py = valueToY(point.value)
            abs(x - px) <= pointHitRadius && abs(y - py) <= pointHitRadius
        }
    }

    /**
     * Replaces any earlier selection, including one from a marquee.
     */
    private fun selectSingleControllerPoint(step: Int) {
        selectedControllerSteps.clear()
        selectedControllerSteps.add(step)
        selectionRect = null
        invalidate()
        notifyActionModeChanged()
        statusCallback?.invoke(context.getString(R.string.status_points_selected_single))
    }

    /**
     * Dragging a point outside the selection makes it the only selection, while dragging a
     * selected point moves the whole selection. The anchor's step and value become the reference
     * for all deltas.
     */
    private fun beginPointDrag() {
        val points = currentControllerPointsMutable() ?: return
        val step = pendingPointStep ?: return
        val anchor = points.firstOrNull { it.step == step } ?: return
        // Only the step set changes here; the sticky flag stays as it was.
        if (!selectedControllerSteps.contains(step)) {
            selectedControllerSteps.clear()
            selectedControllerSteps.add(step)
        }
        selectionRect = null
        dragAnchorPointStep = anchor.step
        dragAnchorPointValue = anchor.value
        dragOriginalSelectedPoints.clear()
        dragOriginalSelectedPoints.addAll(
            points.filter { selectedControllerSteps.contains(it.step) }.sortedBy { it.step }.map { copyControllerPoint(it) }
        )
        dragOriginalAllPoints.clear()
        dragOriginalAllPoints.addAll(points.map { copyControllerPoint(it) })
        invalidate()
        notifyActionModeChanged()
    }

    /**
     * The anchor follows the snapped step and value under the finger, and every selected point
     * moves by the same deltas. The deltas are limited as a group so spacing is kept. For example,
     * with selected steps 4 and 10, visibleSteps 16 and a requested +8, the step delta becomes +5,
     * giving 9 and 15; values 100 and 120 with +20 become +7.
     */
    private fun updateDraggedControllerPoints(x: Float, y: Float) {
        val points = currentControllerPointsMutable(createIfMissing = true) ?: return
        val anchorStep = dragAnchorPointStep ?: return
        if (dragOriginalSelectedPoints.isEmpty()) return

        val targetStep = xToSnappedStep(x)
        val targetValue = yToValue(y)
        val deltaSteps = targetStep - anchorStep
        val deltaValue = targetValue - dragAnchorPointValue

        val originalMinStep = dragOriginalSelectedPoints.minOf { it.step }
        val originalMaxStep = dragOriginalSelectedPoints.maxOf { it.step }
        val originalMinValue = dragOriginalSelectedPoints.minOf { it.value }
        val originalMaxValue = dragOriginalSelectedPoints.maxOf { it.value }

        // The step bounds keep the lowest point at 0 or above and the highest at visibleSteps - 1
        // or below.
        val boundedDeltaSteps = deltaSteps.coerceIn(-originalMinStep, visibleSteps.coerceAtLeast(1) - 1 - originalMaxStep)
        val boundedDeltaValue = deltaValue.coerceIn(-originalMinValue, 127 - originalMaxValue)

        // Unselected points come from the snapshot, not the live list, so anything a moved point
        // landed on during an earlier move is restored.
        val unselectedPoints = dragOriginalAllPoints
            .filter { original -> dragOriginalSelectedPoints.none { it.step == original.step } }
            .map(::copyControllerPoint)
            .toMutableList()

        val movedPoints = dragOriginalSelectedPoints.map { original ->
            ControllerPointData(
                (original.step + boundedDeltaSteps).coerceIn(0, visibleSteps.coerceAtLeast(1) - 1),
                (original.value + boundedDeltaValue).coerceIn(0, 127),
                original.curveModeToNext,
                original.curveAmountToNext
            )
        }

        ensureVisibleBarsForStep(movedPoints.maxOfOrNull { it.step } ?: 0)
        // The lane is rebuilt in place so the pattern keeps the same list object; a moved point
        // that lands on an unselected step takes that step's place, with its value and curve.
        points.clear()
        points.addAll(unselectedPoints)
        movedPoints.forEach { moved ->
            val created = upsertControllerPoint(points, moved.step, moved.value)
            created.curveModeToNext = moved.curveModeToNext
            created.curveAmountToNext = moved.curveAmountToNext
        }
        if (points.size > 1) points.sortBy { it.step }
        selectedControllerSteps.clear()
        selectedControllerSteps.addAll(movedPoints.map { it.step })
        invalidate()
        notifyActionModeChanged()
    }

    /**
     * Points were already written on every move, so finishing only redraws, updates the action
     * mode and reports the count.
     */
    private fun finishPointDrag() {
        val movedCount = selectedControllerSteps.size
        invalidate()
        notifyActionModeChanged()
        if (movedCount > 0) {
            statusCallback?.invoke(context.getString(R.string.status_points_moved, movedCount))
        }
    }

    /**
     * The rectangle spans from the clamped long-press point to the clamped finger, and the
     * selection is rebuilt from scratch on every move. Points are tested by their drawn anchors,
     * edges included.
     */
    private fun updateMarqueeSelection(x: Float, y: Float) {
        val (usableTop, usableBottom) = getVisibleUsableBounds()
        val left = min(marqueeStartX, x.coerceIn(leftLabelWidth, width.toFloat()))
        val right = max(marqueeStartX, x.coerceIn(leftLabelWidth, width.toFloat()))
        val top = min(marqueeStartY, y.coerceIn(usableTop, usableBottom))
        val bottom = max(marqueeStartY, y.coerceIn(usableTop, usableBottom))
        val rect = RectF(left, top, right, bottom)
        selectionRect = rect

        // A point that leaves the rectangle during the drag is dropped from the selection at once.
        selectedControllerSteps.clear()
        currentControllerPointsMutable().orEmpty().forEach { point ->
            val px = stepToAnchorX(point.step.toFloat())
            val py = valueToY(point.value)
            if (px in rect.left..rect.right && py in rect.top..rect.bottom) {
                selectedControllerSteps.add(point.step)
            }
        }
        invalidate()
        notifyActionModeChanged()
    }

    /**
     * The rectangle is dropped and the popup is no longer deferred, so the callback below may now
     * show the action menu; the sticky flag keeps action mode on even with nothing selected.
     */
    private fun finishMarqueeSelection() {
        val count = selectedControllerSteps.size
        selectionRect = null
        controllerSelectionModeSticky = true
        deferActionPopupUntilPointerUp = false
        invalidate()
        notifyActionModeChanged()
        if (count > 0) {
            statusCallback?.invoke(context.getString(R.string.status_points_selected, count))
        } else if (clipboardControllerPoints.isEmpty()) {
            statusCallback?.invoke(context.getString(R.string.status_points_none_selected))
        }
    }

    /**
     * The second argument is true only when the popup may show and the clipboard is not empty.
     */
    private fun notifyActionModeChanged() {
        val canShow = isControllerActionModeActive() && !deferActionPopupUntilPointerUp
        actionModeChangedCallback?.invoke(canShow, canShow && clipboardControllerPoints.isNotEmpty(), selectedControllerSteps.size)
    }

    /**
     * While a marquee exists, a copy of its rectangle is returned. Otherwise it returns the union
     * of 24 dp squares around the selected points, or null when none are selected or none still
     * exist in the lane.
     */
    fun getActionMenuAnchorRect(): RectF? {
        selectionRect?.let { return RectF(it) }
        if (selectedControllerSteps.isEmpty()) return null
        var bounds: RectF? = null
        currentControllerPointsMutable().orEmpty().forEach { point ->
            if (!selectedControllerSteps.contains(point.step)) return@forEach
            val px = stepToAnchorX(point.step.toFloat())
            val py = valueToY(point.value)
            val rect = RectF(px - dp(12f), py - dp(12f), px + dp(12f), py + dp(12f))
            bounds = bounds?.let { current ->
                RectF(min(current.left, rect.left), min(current.top, rect.top), max(current.right, rect.right), max(current.bottom, rect.bottom))
            } ?: RectF(rect)
        }
        return bounds
    }

    /**
     * Only ever grows the pattern's bar count, never shrinks it.
     */
    private fun ensureVisibleBarsForStep(step: Int) {
        val currentPattern = pattern ?: return
        // Rounds the step up to whole bars and adds two, with at least 8 bars. Step 0 needs 8
        // bars; a step equal to 10 × STEPS_PER_BAR needs 12.
        val neededBars = max(8, (step + Timing.STEPS_PER_BAR - 1) / Timing.STEPS_PER_BAR + 2)
        if (neededBars > currentPattern.visibleBars) {
            currentPattern.visibleBars = neededBars
            visibleSteps = currentPattern.visibleBars * Timing.STEPS_PER_BAR
        }
    }

    /**
     * On velocity lanes every note whose span holds the unsnapped step gets the value, ends
     * included. If there is none, the note whose start is nearest gets it, and lastNoteVelocity
     * follows. On controller lanes the value is written at the snapped step and the selection is
     * cleared.
     */
    private fun applyFreeEdit(x: Float, y: Float) {
        val currentPattern = pattern ?: return
        val lane = currentController()
        val value = yToValue(y)
        if (lane.editsVelocity) {
            if (currentPattern.notes.isEmpty()) return
            val targetStep = xToStep(x)
            val touchedNotes = currentPattern.notes.filter {
                // A note of length 8 starting at step 16 is hit for any step from 16 to 24.
                targetStep >= it.startStep && targetStep <= (it.startStep + it.lengthSteps)
            }
            val notesToUpdate = if (touchedNotes.isNotEmpty()) {
                touchedNotes
            } else {
                // Ties between equally near notes go to the first note in pattern order, as
                // minByOrNull keeps the first minimum.
                currentPattern.notes.minByOrNull { abs(it.startStep - targetStep) }?.let { listOf(it) } ?: emptyList()
            }
            if (notesToUpdate.isEmpty()) return
            notesToUpdate.forEach { it.velocity = value }
            currentPattern.lastNoteVelocity = value
            statusCallback?.invoke(context.getString(R.string.status_velocity_free_edit, notesToUpdate.size, value))
        } else {
            // Points are always written on the snap grid, so the finger's exact position between
            // grid steps does not matter.
            val targetStep = xToSnappedStep(x)
            val points = currentPattern.controllerLanes.getOrPut(lane.storageId) { mutableListOf() }
            upsertControllerPoint(points, targetStep, value)
            selectedControllerSteps.clear()
            statusCallback?.invoke(context.getString(R.string.status_controller_step_value, ControllerDefinitions.localizedDisplayName(context, lane), targetStep + 1, value))
            notifyActionModeChanged()
        }
        invalidate()
    }

    /**
     * Uses the horizontal span between the drag start and end, from dragStartY to previewEndY in
     * value; spans under 2 dp are ignored.
     */
    private fun applyShapeEdit() {
        val currentPattern = pattern ?: return
        val lane = currentController()
        val left = min(dragStartX, previewEndX).coerceAtLeast(leftLabelWidth)
        val right = max(dragStartX, previewEndX).coerceAtMost(width.toFloat())
        val width = right - left
        if (width < 2f * density) return

        val startValue = yToValue(dragStartY)
        val endValue = yToValue(previewEndY)

        if (lane.editsVelocity) {
            if (currentPattern.notes.isEmpty()) return
            val targetNotes = currentPattern.notes
                .filter { note ->
                    val x = stepToAnchorX(note.startStep.toFloat())
                    x in left..right
                }
                .sortedBy { it.startStep }

            if (targetNotes.isEmpty()) return
            targetNotes.forEach { note ->
                val x = stepToAnchorX(note.startStep.toFloat())
                // t is each note's position across the span, 0 at the left and 1 at the right.
                val t = ((x - left) / width).coerceIn(0f, 1f)
                val curved = shapeValue(t)
                // Truncated, not rounded. Example: from 100 to 20 in CURVE mode at t = 0.25, the
                // shape gives 0.15625, so 100 - 80 × 0.15625 = 87.5 becomes 87.
                val newValue = (startValue + (endValue - startValue) * curved).toInt().coerceIn(0, 127)
                note.velocity = newValue
            }
            currentPattern.lastNoteVelocity = targetNotes.last().velocity.coerceIn(0, 127)
            statusCallback?.invoke(
                context.getString(
                    R.string.status_velocity_edit,
                    editMode.name.lowercase().replaceFirstChar { it.uppercase() },
                    targetNotes.size
                )
            )
        } else {
            // The span is snapped on both ends, so the written range always starts and ends on the
            // snap grid.
            val startStep = xToSnappedStep(left)
            val endStep = xToSnappedStep(right)
            val minStep = min(startStep, endStep)
            val maxStep = max(startStep, endStep)
            val points = currentPattern.controllerLanes.getOrPut(lane.storageId) { mutableListOf() }
            selectedControllerSteps.clear()
            // Pitch-bend curves store one segment: the points strictly inside are removed, and the
            // start gets the curve mode with a neutral amount that the user can then bend by
            // dragging its handle.
            if (lane.isPitchBend && (editMode == EditMode.LINE_CURVE_1 || editMode == EditMode.LINE_CURVE_2)) {
                // For a span of 0..32 this removes steps 1..31 and keeps any points at 0 and 32,
                // which are then overwritten.
                points.removeAll { it.step in (minStep + 1)..(maxStep - 1) }
                val start = upsertControllerPoint(points, minStep, startValue)
                val end = upsertControllerPoint(points, maxStep, endValue)
                start.curveModeToNext = if (editMode == EditMode.LINE_CURVE_1) 1 else 2
                start.curveAmountToNext = 64
                // An end point that already starts a curve keeps it; otherwise its outgoing
                // segment is made straight.
                if (end.curveModeToNext !in 1..2) {
                    end.curveModeToNext = 0
                    end.curveAmountToNext = 64
                }
                statusCallback?.invoke(
                    context.getString(
                        R.string.status_controller_curve_edit,
                        ControllerDefinitions.localizedDisplayName(context, lane),
                        if (editMode == EditMode.LINE_CURVE_1) context.getString(R.string.label_line_curve_1) else context.getString(R.string.label_line_curve_2)
                    )
                )
            } else {
                // Writes a point on every timing step in the range, not only on grid steps, so a
                // span from 0 to 64 writes 65 points. Values are rounded here, unlike the velocity
                // path.
                for (step in minStep..maxStep) {
                    val t = if (maxStep == minStep) 1f else ((step - minStep).toFloat() / (maxStep - minStep).toFloat()).coerceIn(0f, 1f)
                    val curved = shapeValue(t)
                    val newValue = (startValue + (endValue - startValue) * curved).roundToInt().coerceIn(0, 127)
                    upsertControllerPoint(points, step, newValue)
                }
                statusCallback?.invoke(
                    context.getString(
                        R.string.status_controller_shape_edit,
                        ControllerDefinitions.localizedDisplayName(context, lane),
                        editMode.name.lowercase().replaceFirstChar { it.uppercase() },
                        maxStep - minStep + 1
                    )
                )
            }
            notifyActionModeChanged()
        }
        invalidate()
    }

    /**
     * Maps 0..1 progress to 0..1 value progress. CURVE is smoothstep (0.25 gives 0.15625), SQUARE
     * jumps at the halfway point, and the line modes are linear.
     */
    private fun shapeValue(t: Float): Float {
        return when (editMode) {
            EditMode.FREE, EditMode.LINE, EditMode.LINE_CURVE_1, EditMode.LINE_CURVE_2 -> t
            EditMode.CURVE -> t * t * (3f - 2f * t)
            EditMode.SQUARE -> if (t < 0.5f) 0f else 1f
        }
    }

    private fun currentPatternSnapMode(): SnapResolution {
        return SnapResolution.fromName(pattern?.patternSnapMode)
    }

    /**
     * Floors to a multiple of the pattern's snap size and clamps into the visible range: a snap of
     * 16 turns a raw step of 37 into 32. A size of 0 or less is treated as 1, which leaves steps
     * unsnapped.
     */
    private fun quantizedControllerStep(rawStep: Int): Int {
        val maxStep = (visibleSteps - 1).coerceAtLeast(0)
        val snapStep = currentPatternSnapMode().patternStepSize.coerceAtLeast(1)
        return ((rawStep / snapStep) * snapStep).coerceIn(0, maxStep)
    }

    /**
     * Clamps both step and value, so callers may pass out-of-range numbers. It returns the point
     * so callers can set its curve fields next.
     */
    private fun upsertControllerPoint(points: MutableList<ControllerPointData>, step: Int, value: Int): ControllerPointData {
        val clampedStep = step.coerceIn(0, (visibleSteps - 1).coerceAtLeast(0))
        val existing = points.firstOrNull { it.step == clampedStep }
        // An existing point keeps its curve mode and amount; only its value is replaced.
        if (existing != null) {
            existing.value = value.coerceIn(0, 127)
            return existing
        }
        val created = ControllerPointData(clampedStep, value.coerceIn(0, 127))
        points.add(created)
        if (points.size > 1) {
            points.sortBy { it.step }
        }
        return created
    }

    /**
     * Returns a fractional step; touches in the label column map to step 0.
     */
    private fun xToStep(x: Float): Float {
        return ((x.coerceAtLeast(leftLabelWidth) - leftLabelWidth) / timingStepWidthPx()).coerceAtLeast(0f)
    }

    private fun xToSnappedStep(x: Float): Int {
        val raw = xToStep(x).toInt()
        return quantizedControllerStep(raw)
    }

    /**
     * Every drawn and hit-tested step position passes through here, so all of them include
     * noteStartOffsetX.
     */
    private fun stepToAnchorX(step: Float): Float = leftLabelWidth + step * timingStepWidthPx() + noteStartOffsetX

    /**
     * The top of the band gives 127 and the bottom gives 0. With a band from 40 to 167, y = 103.5
     * gives 0.5 × 127 = 63.5, which rounds to 64.
     */
    private fun yToValue(y: Float): Int {
        val (usableTop, usableBottom) = getVisibleUsableBounds()
        val clampedY = y.coerceIn(usableTop, usableBottom)
        val raw = ((1f - (clampedY - usableTop) / (usableBottom - usableTop)) * 127f).roundToInt().coerceIn(0, 127)
        val lane = currentController()
        if (lane.isPitchBend) {
            val snapHit = 12f * density
            // On pitch-bend lanes a touch within 12 dp of a guide snaps to that guide's value; the
            // first guide in list order wins.
            for (guide in ControllerDefinitions.pitchBendGuideValues()) {
                val guideY = valueToY(guide)
                if (abs(clampedY - guideY) <= snapHit) return guide
            }
        }
        return raw
    }

    /**
     * Inverse of yToValue without guide snapping; values outside 0..127 are clamped first.
     */
    private fun valueToY(value: Int): Float {
        val (usableTop, usableBottom) = getVisibleUsableBounds()
        return usableBottom - (usableBottom - usableTop) * (value.coerceIn(0, 127) / 127f)
    }

    /**
     * Converts dp to pixels with the current display density.
     */
    private fun dp(value: Float): Float = value * resources.displayMetrics.density


    /**
     * Holds the chord midpoint and the handle position; the guide line drawn between them shows
     * how far the segment bends.
     */
    private data class CurveSpec(
        val midX: Float,
        val midY: Float,
        val handleX: Float,
        val handleY: Float
    )
}
