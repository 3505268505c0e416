/*
 * A vertical touch fader for one mixer channel, drawn over two side-by-side level meters with a
 * handle spanning both. The value property (0..127) sets the handle position. A touch drag turns
 * the finger's y into a new value, stores it, and calls onValueChanged only when the value
 * changed. The two meter level setters take 0..1 levels and skip redraws for tiny changes. onDraw
 * and updateFromTouch both use a 5dp inset and a 12dp handle height, so the handle centre stays
 * under the finger.
 */
package com.beldavex.smeseq

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt

class MixerFaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    /**
     * Clamped to 0..127, and an equal value skips the redraw; setting this from code never calls
     * onValueChanged, only a touch drag does.
     */
    var value: Int = 100
        set(newValue) {
            val clamped = newValue.coerceIn(0, 127)
            if (field == clamped) return
            field = clamped
            invalidate()
        }
    var onValueChanged: ((Int) -> Unit)? = null

    private val slotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#07090b") }
    private val slotBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#1d2329")
        style = Paint.Style.STROKE
        strokeWidth = dp(1.1f)
    }
    private val meterPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1d8b52") }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#2cc56d") }
    private val handleLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#dbe1e6")
        style = Paint.Style.STROKE
        strokeWidth = dp(1f)
    }

    /**
     * Left column level, clamped to 0..1; changes under 0.002 are ignored to save redraws, so the
     * shown level can lag the input by that much.
     */
    var meterLevelLeft: Float = 0f
        set(value) {
            val normalized = value.coerceIn(0f, 1f)
            if (abs(field - normalized) < 0.002f) return
            field = normalized
            invalidate()
        }

    var meterLevelRight: Float = 0f
        set(value) {
            val normalized = value.coerceIn(0f, 1f)
            if (abs(field - normalized) < 0.002f) return
            field = normalized
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val inset = dp(5f)
        val meterColumnGap = dp(3f)
        // Each meter gets half the width left after both insets and the gap, but never less than
        // 6dp; e.g. width 40 at density 1 gives (40-10-3)/2 = 13.5 per meter, so the pair spans 30
        // and starts at left = 5.
        val meterWidth = ((width - (inset * 2f) - meterColumnGap) / 2f).coerceAtLeast(dp(6f))
        val totalMetersWidth = (meterWidth * 2f) + meterColumnGap
        val left = ((width - totalMetersWidth) / 2f)
        val right = left + meterWidth
        val leftMeter2 = right + meterColumnGap
        val rightMeter2 = leftMeter2 + meterWidth
        val top = inset
        val bottom = height - inset
        canvas.drawRect(left, top, right, bottom, slotPaint)
        canvas.drawRect(leftMeter2, top, rightMeter2, bottom, slotPaint)
        val meterHeight = bottom - top
        val leftLevel = meterLevelLeft.coerceIn(0f, 1f)
        val rightLevel = meterLevelRight.coerceIn(0f, 1f)
        val leftMeterTop = bottom - (meterHeight * leftLevel)
        val rightMeterTop = bottom - (meterHeight * rightLevel)
        canvas.drawRect(left, leftMeterTop, right, bottom, meterPaint)
        canvas.drawRect(leftMeter2, rightMeterTop, rightMeter2, bottom, meterPaint)
        canvas.drawRect(left, top, right, bottom, slotBorderPaint)
        canvas.drawRect(leftMeter2, top, rightMeter2, bottom, slotBorderPaint)
        val handleHeight = dp(12f)
        // The handle travels only meterHeight minus its own height, so at 127 its top meets top
        // and at 0 its bottom meets bottom.
        val usable = (meterHeight - handleHeight).coerceAtLeast(1f)
        val progress = value / 127f
        val knobTop = bottom - handleHeight - (usable * progress)
        val knobBottom = knobTop + handleHeight
        val handleLeft = left - dp(1f)
        val handleRight = rightMeter2 + dp(1f)
        canvas.drawRect(handleLeft, knobTop, handleRight, knobBottom, handlePaint)
        val mid = (knobTop + knobBottom) / 2f
        canvas.drawLine(handleLeft + dp(2f), mid, handleRight - dp(2f), mid, handleLinePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // Stops an enclosing scroll view from taking over the vertical drag until the
                // finger lifts or the gesture is cancelled.
                parent?.requestDisallowInterceptTouchEvent(true)
                updateFromTouch(event.y)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    private fun updateFromTouch(touchY: Float) {
        val inset = dp(5f)
        val handleHeight = dp(12f)
        val usable = (height - inset - inset - handleHeight).coerceAtLeast(1f)
        // Inverse of the onDraw mapping, offset by half a handle so the handle centre follows the
        // finger; e.g. height 200 at density 1 gives usable 178, touch y 20 gives 9, norm 1 -
        // 9/178 ≈ 0.949 and value 121.
        val adjustedTop = (touchY - inset - (handleHeight / 2f)).coerceIn(0f, usable)
        val norm = 1f - (adjustedTop / usable)
        val newValue = (norm * 127f).roundToInt().coerceIn(0, 127)
        // Repeated move events at the same position give no callback.
        if (newValue != value) {
            value = newValue
            onValueChanged?.invoke(newValue)
        }
    }

    private fun dp(value: Float): Float = value * resources.displayMetrics.density
}
