package com.beldavex.smeseq

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * The pitch names beside the piano roll, in the fixed pitch scroller: the top pitch's row starts
 * at y 0.
 */
class PianoRollPitchStripView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val density = resources.displayMetrics.density
    private var leftLabelWidthPx = 88f * density
    private var rowHeightPx = 36f * density
    private var topPitch = 108
    private var bottomPitch = 24

    private val whiteKeyPaint = Paint().apply { color = Color.WHITE }
    private val blackKeyPaint = Paint().apply { color = Color.parseColor("#404040") }
    private val linePaint = Paint().apply {
        color = Color.parseColor("#77A0A0A0")
        strokeWidth = 1f * density
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 12f * density }

    fun setLeftLabelWidthPx(value: Float) {
        leftLabelWidthPx = value
        requestLayout()
    }

    fun setRowHeightPx(value: Float) {
        rowHeightPx = value
        requestLayout()
        invalidate()
    }

    fun setTopPitch(pitch: Int) {
        topPitch = pitch
        requestLayout()
        invalidate()
    }

    fun setBottomPitch(pitch: Int) {
        bottomPitch = pitch
        requestLayout()
        invalidate()
    }

    /**
     * Moves the scroller holding the strip to the piano roll's vertical offset.
     */
    fun syncScroll(scrollY: Int) {
        (parent as? View)?.scrollTo(0, scrollY)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            resolveSize(leftLabelWidthPx.toInt(), widthMeasureSpec),
            resolveSize(((topPitch - bottomPitch + 1) * rowHeightPx).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (pitch in bottomPitch..topPitch) {
            val top = (topPitch - pitch) * rowHeightPx
            val isBlack = pitch % 12 in PianoRollView.BLACK_KEYS
            canvas.drawRect(0f, top, width.toFloat(), top + rowHeightPx, if (isBlack) blackKeyPaint else whiteKeyPaint)
            canvas.drawLine(0f, top, width.toFloat(), top, linePaint)
            textPaint.color = if (isBlack) Color.WHITE else Color.BLACK
            // MIDI 60 is C4.
            canvas.drawText("${NOTE_NAMES[pitch % 12]}${pitch / 12 - 1}", 8f * density, top + rowHeightPx / 2f + 4f * density, textPaint)
        }
    }

    companion object {
        private val NOTE_NAMES = arrayOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
    }
}
