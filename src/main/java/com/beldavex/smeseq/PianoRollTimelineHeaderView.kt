package com.beldavex.smeseq

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * The bar ruler above the piano roll, in the fixed header scroller: step 0 is at x 0, and a tap
 * moves the playhead to the tapped grid step.
 */
class PianoRollTimelineHeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val density = resources.displayMetrics.density
    private var headerHeightPx = 36f * density
    private var stepWidthPx = 22f * density * 2 / 64
    private var visibleSteps = 8192
    private var snapMode = SnapResolution.SIXTEENTH
    private var playheadStep = 0f
    private var onStepTapped: ((Float) -> Unit)? = null

    private val backgroundPaint = Paint().apply { color = Color.parseColor("#E0E0E0") }
    private val tickPaint = Paint().apply {
        color = Color.parseColor("#AA7A7A7A")
        strokeWidth = 1f * density
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#303030")
        textSize = 12f * density
        isFakeBoldText = true
    }
    private val playheadPaint = Paint().apply {
        color = Color.parseColor("#E53935")
        strokeWidth = 2f * density
    }

    fun setHeaderHeightPx(value: Float) {
        headerHeightPx = value
        requestLayout()
    }

    fun setStepWidthPx(value: Float) {
        stepWidthPx = value
        requestLayout()
        invalidate()
    }

    fun setVisibleSteps(steps: Int) {
        visibleSteps = steps
        requestLayout()
        invalidate()
    }

    fun setSnapMode(mode: SnapResolution) {
        snapMode = mode
        invalidate()
    }

    fun setPlayheadStep(step: Float) {
        playheadStep = step
        invalidate()
    }

    fun setOnStepTapped(listener: (Float) -> Unit) {
        onStepTapped = listener
    }

    /**
     * Moves the scroller holding the header to the piano roll's horizontal offset.
     */
    fun syncScroll(scrollX: Int) {
        (parent as? View)?.scrollTo(scrollX, 0)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            resolveSize((visibleSteps * stepWidthPx).toInt(), widthMeasureSpec),
            resolveSize(headerHeightPx.toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), backgroundPaint)
        val gridStepInterval = if (snapMode == SnapResolution.OFF) 64 else snapMode.patternStepSize
        for (step in 0..visibleSteps step gridStepInterval) {
            val x = step * stepWidthPx
            // Bars run the full height, beats half of it and grid steps a quarter.
            val tickTop = when {
                step % Timing.STEPS_PER_BAR == 0 -> 0f
                step % Timing.STEPS_PER_BEAT == 0 -> height / 2f
                else -> height * 0.75f
            }
            canvas.drawLine(x, tickTop, x, height.toFloat(), tickPaint)
            if (step % Timing.STEPS_PER_BAR == 0 && step < visibleSteps) {
                canvas.drawText("${step / Timing.STEPS_PER_BAR + 1}", x + 6f * density, 14f * density, textPaint)
            }
        }
        canvas.drawLine(playheadStep * stepWidthPx, 0f, playheadStep * stepWidthPx, height.toFloat(), playheadPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> return true
            MotionEvent.ACTION_UP -> {
                val snap = snapMode.patternStepSize.coerceAtLeast(1)
                val step = ((event.x / stepWidthPx).toInt() / snap * snap).coerceIn(0, visibleSteps)
                setPlayheadStep(step.toFloat())
                onStepTapped?.invoke(step.toFloat())
                performClick()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
