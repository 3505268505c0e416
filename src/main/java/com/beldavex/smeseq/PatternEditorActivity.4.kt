package com.beldavex.smeseq

import android.graphics.Color
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

// Keeps the fixed pitch column, the timeline header, the pitch strip and the controller overlay aligned
// with the piano roll scroll position and playhead.
class PatternEditorActivity : AppCompatActivity() {

    private lateinit var tvEditorStatus: TextView
    private lateinit var tvPitchCorner: TextView
    private lateinit var fixedHeaderHorizontalScroll: ObservableHorizontalScrollView
    private lateinit var mainContentVerticalScroll: ObservableScrollView
    private lateinit var fixedPitchVerticalScroll: ObservableScrollView
    private lateinit var pianoRollTimelineHeader: PianoRollTimelineHeaderView
    private lateinit var pianoRollPitchStrip: PianoRollPitchStripView
    private lateinit var pianoRollView: PianoRollView
    private lateinit var pianoRollViewport: FrameLayout
    private lateinit var velocityEditorView: VelocityEditorView
    private lateinit var controllerOverlay: FrameLayoutIntercept

    /**
     * Guards against feedback between the two vertical scroll views: each scrollTo fires the other
     * view's listener, which would otherwise mirror the position back.
     */
    private var syncingVerticalScroll: Boolean = false
    private var playheadStep = 0f
    private var isPlaying = false
    private var initialScrollRestored = false

    lateinit var pattern: PatternData

    // Main content scrolled vertically: remember the offset and mirror it on the fixed pitch column.
    private fun onMainContentVerticalScroll(scrollX: Int, scrollY: Int) {
            // Stored even while a mirror is in progress, so the pattern keeps the latest offset
            // whichever column started the scroll.
            pattern.pianoRollScrollY = scrollY
            syncControllerOverlayAnchor(scrollY)
            if (!syncingVerticalScroll) {
                syncingVerticalScroll = true
                fixedPitchVerticalScroll.scrollTo(0, scrollY)
                syncingVerticalScroll = false
            }
    }

    // Fixed pitch column scrolled vertically: mirror it on the main content.
    private fun onFixedPitchVerticalScroll(scrollX: Int, scrollY: Int) {
            if (!syncingVerticalScroll) {
                syncingVerticalScroll = true
                mainContentVerticalScroll.scrollTo(0, scrollY)
                pattern.pianoRollScrollY = scrollY
                syncControllerOverlayAnchor(scrollY)
                syncingVerticalScroll = false
            }
    }

    private fun onTimelinePlayheadMoved(step: Float) {
            // The playhead is limited to 0..visibleBars*1024 steps, so 2 bars gives 0..2048.
            // coerceAtLeast(0f) keeps the upper bound from falling below 0, because coerceIn
            // throws when the maximum is less than the minimum.
            val clampedStep = step.coerceIn(0f, (pattern.visibleBars * 1024).toFloat().coerceAtLeast(0f))
            playheadStep = clampedStep
            pianoRollView.setPlayheadStep(playheadStep)
            pianoRollTimelineHeader.setPlayheadStep(playheadStep)
            if (isPlaying) {
                // Playback continues from the new position. The transport is left untouched when
                // stopped.
                restartTransportFrom(clampedStep, false)
            }
            // Steps are shown counting from 1, so step 0 reads "step 1".
            tvEditorStatus.text = "Playhead moved to step ${clampedStep.toInt() + 1}"
    }

    private fun syncFixedPianoRollChromeGeometry() {
            // Sizes are truncated to whole pixels and kept at 1 px or more.
            val labelW = pianoRollView.leftLabelWidthPx.toInt().coerceAtLeast(1)
            val rulerH = pianoRollView.headerHeightPx.toInt().coerceAtLeast(1)

            (tvPitchCorner.layoutParams as FrameLayout.LayoutParams).apply {
                width = labelW
                height = rulerH
                tvPitchCorner.layoutParams = this
            }
            (fixedHeaderHorizontalScroll.layoutParams as FrameLayout.LayoutParams).apply {
                marginStart = labelW
                height = rulerH
                fixedHeaderHorizontalScroll.layoutParams = this
            }
            (fixedPitchVerticalScroll.layoutParams as FrameLayout.LayoutParams).apply {
                width = labelW
                topMargin = rulerH
                fixedPitchVerticalScroll.layoutParams = this
            }
            // The header and pitch strip take their metrics from the piano roll so their ticks and
            // rows line up with its cells.
            pianoRollTimelineHeader.setHeaderHeightPx(pianoRollView.headerHeightPx)
            pianoRollTimelineHeader.setStepWidthPx(pianoRollView.stepWidthPx)
            pianoRollTimelineHeader.setVisibleSteps(pattern.visibleBars * 1024)
            pianoRollTimelineHeader.setSnapMode(SnapResolution.fromName(pattern.patternSnapMode))
            pianoRollTimelineHeader.setPlayheadStep(playheadStep)
            pianoRollPitchStrip.setLeftLabelWidthPx(pianoRollView.leftLabelWidthPx)
            pianoRollPitchStrip.setRowHeightPx(pianoRollView.rowHeightPx)
            pianoRollPitchStrip.setTopPitch(pianoRollView.topPitchValue)
            pianoRollPitchStrip.setBottomPitch(pianoRollView.bottomPitchValue)
            tvPitchCorner.requestLayout()
            fixedHeaderHorizontalScroll.requestLayout()
            fixedPitchVerticalScroll.requestLayout()
            syncControllerOverlayGeometry()
    }

    private fun syncControllerOverlayGeometry(scrollYOverride: Int? = null) {
            // A height of 0 means the view has not been measured yet. It falls back to the
            // viewport, and if both are 0 the height is left unchanged.
            val targetContentH = when {
                mainContentVerticalScroll.height > 0 -> mainContentVerticalScroll.height
                pianoRollViewport.height > 0 -> pianoRollViewport.height
                else -> 0
            }
            val targetContentW = pianoRollView.width
            if (targetContentH > 0 || targetContentW > 0) {
                (controllerOverlay.layoutParams as FrameLayout.LayoutParams).apply {
                    var changed = false
                    if (targetContentH > 0 && height != targetContentH) {
                        height = targetContentH
                        changed = true
                    }
                    if (targetContentW > 0 && width != targetContentW) {
                        width = targetContentW
                        changed = true
                    }
                    // Layout params are reassigned only on a real change, since assigning them
                    // requests a new layout.
                    if (changed) {
                        controllerOverlay.layoutParams = this
                    }
                }
                (velocityEditorView.layoutParams as FrameLayout.LayoutParams).apply {
                    var changed = false
                    if (targetContentH > 0 && height != targetContentH) {
                        height = targetContentH
                        changed = true
                    }
                    if (targetContentW > 0 && width != targetContentW) {
                        width = targetContentW
                        changed = true
                    }
                    if (changed) {
                        velocityEditorView.layoutParams = this
                    }
                }
            }
            controllerOverlay.setBackgroundColor(Color.TRANSPARENT)
            syncControllerOverlayAnchor(scrollYOverride ?: mainContentVerticalScroll.scrollY)
    }

    private fun syncControllerOverlayAnchor(scrollY: Int) {
            // Shifts the overlay down by the scroll offset so it stays at the same place in the
            // visible area while the content scrolls.
            controllerOverlay.translationY = scrollY.toFloat()
    }

    private fun defaultInitialScrollY(): Int {
            val viewportH = mainContentVerticalScroll.height
            if (viewportH <= 0) return 0
            // Centres pitch 60 in the viewport, then moves down two rows. With offset 1500,
            // viewport 800 and row 20 this gives 1500 - 400 + 40 = 1140.
            val centeredTarget = pianoRollView.getPitchContentOffsetPx(60) - viewportH / 2
            val scrolledDown = centeredTarget + (pianoRollView.rowHeightPx * 2.0f).toInt()
            // Pitches near the top would give a negative offset, so it is clamped to 0.
            return scrolledDown.coerceAtLeast(0)
    }

    private fun restoreOrInitPianoRollScrollPosition() {
            if (initialScrollRestored) return
            // Posted so the scroll views have been laid out. Before layout, defaultInitialScrollY
            // returns 0.
            pianoRollViewport.post {
            val savedY = pattern.pianoRollScrollY
            // A negative saved offset means none was stored.
            val y = if (savedY >= 0) savedY else defaultInitialScrollY()
            syncingVerticalScroll = true
            mainContentVerticalScroll.scrollTo(0, y)
            fixedPitchVerticalScroll.scrollTo(0, y)
            syncingVerticalScroll = false
            pianoRollView.onVerticalScrollChanged(y)
            pianoRollTimelineHeader.onVerticalScrollChanged(y)
            pianoRollPitchStrip.onVerticalScrollChanged(y)
            syncControllerOverlayAnchor(y)
            initialScrollRestored = true
            }
    }
}
