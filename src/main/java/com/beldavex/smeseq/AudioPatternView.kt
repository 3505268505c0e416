package com.beldavex.smeseq

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs

/**
 * The audio pattern's tracks as rows on the step grid: each row starts with a header holding the
 * track's name and mix, and its clips lie along it. A tap on a header hands the track on, a tap on
 * a clip selects it or lets it go, and a tap on an empty row picks that track and puts the cursor
 * on the snapped step under it.
 */
class AudioPatternView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    private val density = resources.displayMetrics.density
    val headerWidthPx = 120f * density
    val rowHeightPx = 64f * density
    /**
     * A 1024-step bar is about 123 dp wide.
     */
    val stepWidthPx = 0.12f * density

    var pattern: PatternData? = null
        set(value) {
            field = value
            refresh()
        }
    val selectedClipIds = linkedSetOf<String>()
    var cursorStep = 0
        private set
    var onTrackHeaderTap: ((AudioTrackData) -> Unit)? = null
    var onSelectionChanged: (() -> Unit)? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 12f * density }
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f

    fun setTrackVolume(trackId: String, volume: Int) = updateTrackMix(trackId) { it.volume = volume }

    fun setTrackPan(trackId: String, pan: Int) = updateTrackMix(trackId) { it.pan = pan }

    fun selectedClips(): List<AudioClipData> =
        pattern?.audioTracks.orEmpty().flatMap { it.clips }.filter { it.id in selectedClipIds }

    /**
     * Call after tracks or clips change: the size follows the content.
     */
    fun refresh() {
        requestLayout()
        invalidate()
    }

    private fun updateTrackMix(trackId: String, change: (AudioTrackData) -> Unit) {
        val track = pattern?.audioTracks?.firstOrNull { it.id == trackId } ?: return
        change(track)
        // A playing clip follows the change at once.
        AppAudioEngine.refreshLiveMixerRoutingForOutput(track.outputMixerSlotIndex)
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val current = pattern
        // One bar of room after the last clip to paste into.
        val steps = (current?.let { AppRepository.getAudioPatternPlaybackEndSteps(it) } ?: Timing.STEPS_PER_BAR) + Timing.STEPS_PER_BAR
        setMeasuredDimension(
            resolveSize((headerWidthPx + steps * stepWidthPx).toInt(), widthMeasureSpec),
            resolveSize((rowHeightPx * (current?.audioTracks?.size ?: 1)).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val current = pattern ?: return
        val right = width.toFloat()
        current.audioTracks.forEachIndexed { row, track ->
            val top = row * rowHeightPx
            val bottom = top + rowHeightPx
            paint.color = if (track.id == current.selectedAudioTrackId) 0xFF33404D.toInt() else if (row % 2 == 0) 0xFF24282E.toInt() else 0xFF1E2227.toInt()
            canvas.drawRect(0f, top, right, bottom, paint)
            track.clips.forEach { clip ->
                val left = headerWidthPx + clip.startStep * stepWidthPx
                val end = left + clip.lengthSteps.coerceAtLeast(1) * stepWidthPx
                paint.color = if (clip.id in selectedClipIds) 0xFFE0A030.toInt() else 0xFF3C8DBC.toInt()
                canvas.drawRect(left, top + 4f * density, end, bottom - 4f * density, paint)
                paint.color = 0xFF101010.toInt()
                canvas.drawText(clip.name, left + 4f * density, top + 20f * density, paint)
            }
            paint.color = 0xFF2E3440.toInt()
            canvas.drawRect(0f, top, headerWidthPx, bottom - 1f, paint)
            paint.color = 0xFFFFFFFF.toInt()
            canvas.drawText(track.name, 6f * density, top + 20f * density, paint)
            val flags = listOfNotNull("M".takeIf { track.muted }, "S".takeIf { track.solo }).joinToString(" ")
            canvas.drawText(
                "${MixerEffectSpecs.volumeDbText(track.volume)} ${MixerEffectSpecs.panText(track.pan)} $flags",
                6f * density, top + 38f * density, paint
            )
            canvas.drawText("→ ${AppRepository.describeMixerOutput(track.outputMixerSlotIndex)}", 6f * density, top + 56f * density, paint)
        }
        val bottom = current.audioTracks.size * rowHeightPx
        paint.color = 0xFF55606E.toInt()
        var barX = headerWidthPx
        while (barX < right) {
            canvas.drawLine(barX, 0f, barX, bottom, paint)
            barX += Timing.STEPS_PER_BAR * stepWidthPx
        }
        paint.color = 0xFF00F07F.toInt()
        val cursorX = headerWidthPx + cursorStep * stepWidthPx
        canvas.drawLine(cursorX, 0f, cursorX, bottom, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
            }
            // A drag belongs to the scroll views around; only a tap acts.
            MotionEvent.ACTION_UP -> if (abs(event.x - downX) < touchSlop && abs(event.y - downY) < touchSlop) {
                tapAt(event.x, event.y)
            }
        }
        return true
    }

    private fun tapAt(x: Float, y: Float) {
        val current = pattern ?: return
        val track = current.audioTracks.getOrNull((y / rowHeightPx).toInt()) ?: return
        current.selectedAudioTrackId = track.id
        if (x < headerWidthPx) {
            invalidate()
            onTrackHeaderTap?.invoke(track)
            return
        }
        val step = ((x - headerWidthPx) / stepWidthPx).toInt()
        val clip = track.clips.lastOrNull { step >= it.startStep && step < it.startStep + it.lengthSteps.coerceAtLeast(1) }
        if (clip == null) {
            selectedClipIds.clear()
            val snap = SnapResolution.fromName(current.patternSnapMode).patternStepSize
            cursorStep = step / snap * snap
        } else if (!selectedClipIds.remove(clip.id)) {
            selectedClipIds += clip.id
        }
        invalidate()
        onSelectionChanged?.invoke()
    }
}
