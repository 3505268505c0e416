/*
 * Draws a vertical mixer fader as two side-by-side slots with one green thumb spanning both, and
 * lets the user drag it to set an integer value. The value is clamped to a min..max range, and
 * onDraw positions the thumb through valueToY. Touch handling maps finger position back through
 * updateFromTouch, which feeds setValue. setValue notifies the listener with a fromUser flag only
 * when the clamped value actually changes.
 */
package com.beldavex.smeseq

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.roundToInt

class VerticalMixerFaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Receives each change of the clamped value; fromUser is true only for changes produced by
     * touch handling.
     */
    interface OnValueChangeListener {
        fun onValueChanged(value: Int, fromUser: Boolean)
    }

    private val slotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#06090c")
    }
    private val slotBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#141a20")
        strokeWidth = dp(1f)
    }
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#2abf67")
    }
    private val thumbLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#d8dde1")
        strokeWidth = dp(1.4f)
    }
    private val leftRect = RectF()
    private val rightRect = RectF()
    private val thumbRect = RectF()

    private var minValue = 0
    private var maxValue = 127
    /**
     * Initial value sits inside the default 0..127 range; setRange re-clamps it whenever the range
     * changes.
     */
    private var value = 100
    private var dragging = false
    /**
     * Vertical distance between the finger and the thumb centre at ACTION_DOWN, kept so that
     * dragging moves the thumb relative to where it was grabbed.
     */
    private var dragOffsetY = 0f

    var onValueChangeListener: OnValueChangeListener? = null

    fun setRange(min: Int, max: Int) {
        minValue = min
        // A range of zero or negative width is widened to one step, e.g. setRange(5, 5) becomes
        // 5..6.
        maxValue = if (max <= min) min + 1 else max
        // Re-clamps the current value into the new range, notifying the listener with fromUser
        // false if that moves it.
        setValue(value, fromUser = false)
    }

    fun setValue(newValue: Int, fromUser: Boolean = false) {
        val clamped = newValue.coerceIn(minValue, maxValue)
        // An unchanged value still redraws but never calls the listener.
        if (clamped == value) {
            invalidate()
            return
        }
        value = clamped
        invalidate()
        onValueChangeListener?.onValueChanged(value, fromUser)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val desiredWidth = dp(26f).roundToInt()
        val desiredHeight = dp(200f).roundToInt()
        setMeasuredDimension(
            resolveSize(desiredWidth, widthMeasureSpec),
            resolveSize(desiredHeight, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val top = paddingTop.toFloat()
        val bottom = height.toFloat() - paddingBottom.toFloat()
        val right = width.toFloat() - paddingRight.toFloat()
        val left = paddingLeft.toFloat()

        val sliderGap = dp(3f)
        val availableWidth = right - left
        // Each slot gets half the width left after the 3dp gap, but at least 7dp; if that
        // overflows a narrow view, startX goes left of the padding so the pair stays centred.
        val sliderWidth = ((availableWidth - sliderGap) / 2f).coerceAtLeast(dp(7f))
        val totalWidth = sliderWidth * 2f + sliderGap
        val startX = left + ((availableWidth - totalWidth) / 2f)

        leftRect.set(startX, top, startX + sliderWidth, bottom)
        rightRect.set(startX + sliderWidth + sliderGap, top, startX + (sliderWidth * 2f) + sliderGap, bottom)

        canvas.drawRect(leftRect, slotPaint)
        canvas.drawRect(rightRect, slotPaint)
        canvas.drawRect(leftRect, slotBorderPaint)
        canvas.drawRect(rightRect, slotBorderPaint)

        val thumbY = valueToY(value)
        val thumbHeight = dp(11f)
        // Thumb is centred on the value's y but clamped so its full 11dp height stays inside the
        // padded area at both extremes.
        val thumbTop = (thumbY - (thumbHeight / 2f)).coerceIn(top, bottom - thumbHeight)
        thumbRect.set(leftRect.left - dp(1f), thumbTop, rightRect.right + dp(1f), thumbTop + thumbHeight)
        canvas.drawRect(thumbRect, thumbPaint)

        val centerY = thumbRect.centerY()
        canvas.drawLine(thumbRect.left + dp(2f), centerY, thumbRect.right - dp(2f), centerY, thumbLinePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps a scrolling parent from stealing the vertical drag until the finger lifts
                // or the gesture is cancelled.
                parent?.requestDisallowInterceptTouchEvent(true)
                dragging = true
                // With this offset the first update maps back to the thumb's current y, so a tap
                // away from the thumb does not make it jump.
                dragOffsetY = event.y - valueToY(value)
                updateFromTouch(event.y - dragOffsetY, fromUser = true)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) return false
                updateFromTouch(event.y - dragOffsetY, fromUser = true)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!dragging) return false
                // Applies the final finger position before ending the drag and releasing the
                // parent's interception.
                updateFromTouch(event.y - dragOffsetY, fromUser = true)
                dragging = false
                parent?.requestDisallowInterceptTouchEvent(false)
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    private fun updateFromTouch(y: Float, fromUser: Boolean) {
        val top = paddingTop.toFloat()
        val bottom = height.toFloat() - paddingBottom.toFloat()
        val clampedY = y.coerceIn(top, bottom)
        // Ratio is 1 at the top and 0 at the bottom; e.g. 200px with no padding, y=50 gives 0.75,
        // and range 0..127 gives round(95.25) = 95.
        val ratio = 1f - ((clampedY - top) / (bottom - top).coerceAtLeast(1f))
        val range = (maxValue - minValue).coerceAtLeast(1)
        val mapped = (minValue + ratio * range).roundToInt()
        setValue(mapped, fromUser)
    }

    private fun valueToY(v: Int): Float {
        val top = paddingTop.toFloat()
        val bottom = height.toFloat() - paddingBottom.toFloat()
        val range = (maxValue - minValue).coerceAtLeast(1)
        // Inverse of updateFromTouch's mapping, with out-of-range values pinned to the ends of the
        // track.
        val ratio = ((v - minValue).toFloat() / range).coerceIn(0f, 1f)
        return bottom - ((bottom - top) * ratio)
    }

    private fun dp(value: Float): Float = value * resources.displayMetrics.density
}
