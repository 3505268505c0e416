package com.beldavex.smeseq

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewConfiguration
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

class PatternEditorActivity : AppCompatActivity() {
    private var currentLength: Int = 64
    internal var currentControllerId: String = ControllerDefinitions.VELOCITY.id
    internal lateinit var pattern: PatternData
    private var controllerModeActive: Boolean = false
    private var isPlaying: Boolean = false
    private var playheadStep: Float = 0f
    private var keepTransportRunningForMixerLaunch: Boolean = false
    private var syncingHorizontalScroll = false
    private var syncingVerticalScroll = false
    private var initialScrollRestored = false

    private lateinit var tvPatternName: TextView
    private lateinit var tvPitchCorner: TextView
    private lateinit var btnInstrument: Button
    private lateinit var btnEditPatch: Button
    private lateinit var btnMixer: Button
    private lateinit var toolbarNormal: LinearLayout
    private lateinit var fixedHeaderHorizontalScroll: ObservableHorizontalScrollView
    private lateinit var fixedPitchVerticalScroll: ObservableScrollView
    private lateinit var pianoRollTimelineHeader: PianoRollTimelineHeaderView
    private lateinit var pianoRollViewport: FrameLayout
    private lateinit var mainContentHorizontalScroll: ObservableHorizontalScrollView
    private lateinit var mainContentVerticalScroll: ObservableScrollView
    private lateinit var pianoRollPitchStrip: PianoRollPitchStripView
    private lateinit var pianoRollView: PianoRollView
    private lateinit var velocityEditorView: VelocityEditorView
    private lateinit var channelDrawerOverlay: FrameLayout
    private lateinit var channelDrawerDim: View
    private lateinit var channelDrawerPanel: LinearLayout
    private lateinit var tvChannelDrawerTitle: TextView
    private lateinit var tvChannelDrawerHint: TextView
    internal lateinit var channelDrawerContent: LinearLayout
    private lateinit var controllerOverlay: FrameLayoutIntercept
    private lateinit var toolbarSelection: LinearLayout
    private lateinit var toolbarController: LinearLayout
    private lateinit var selectionPopupWindow: PopupWindow
    private lateinit var btnSelectionCut: Button
    private lateinit var btnSelectionCopy: Button
    private lateinit var btnSelectionPaste: Button
    private lateinit var btnSelectionSelectAll: Button
    private lateinit var btnSelectionDelete: Button
    private lateinit var btnPlayPause: Button
    private lateinit var btnStop: Button
    private lateinit var btnBack: Button
    private lateinit var btnLengthUp: Button
    private lateinit var btnLengthDown: Button
    private lateinit var btnImportMidi: Button
    private lateinit var btnAutoCc: Button
    private lateinit var tvLength: TextView
    private lateinit var tvBpm: TextView
    private lateinit var tvEditorStatus: TextView
    private lateinit var tvInstrumentSummary: TextView
    private var noteSelectionToolbarVisible = false
    private var controllerSelectionToolbarVisible = false
    private var noteSelectionHasPaste = false
    private var controllerSelectionHasPaste = false
    private lateinit var btnAddChannel: Button
    private lateinit var btnSelectChannels: Button
    private lateinit var btnControllerSelect: Button
    private lateinit var btnControllerClose: Button
    private lateinit var btnPatternSnap: Button
    private lateinit var btnVelModeLineCurve2: Button
    private lateinit var btnVelModeLine: Button
    private lateinit var btnVelModeCurve: Button
    private lateinit var btnVelModeSquare: Button
    private lateinit var btnVelModeFree: Button

    private val handler = Handler(Looper.getMainLooper())
    internal val channelGestureHandler = Handler(Looper.getMainLooper())
    private var transportThread: Thread? = null
    /**
     * These transport values are volatile so that writes from another thread are seen by the
     * main-thread playhead runnable without locking.
     */
    @Volatile
    private var transportGeneration = 0
    @Volatile
    private var transportStartTimeNs: Long = 0L
    @Volatile
    private var transportStartStep: Float = 0f
    @Volatile
    private var transportStepDurationNs: Long = 1L
    @Volatile
    private var transportLoopSteps: Int = 1024
    /**
     * This is 120 ms longer than the system long-press timeout.
     */
    internal val channelLongPressTimeoutMs = ViewConfiguration.getLongPressTimeout() + 120L
    /**
     * This is lazy because ViewConfiguration.get needs the activity's context, which is not ready
     * during field initialisation.
     */
    internal val channelTouchSlop by lazy { ViewConfiguration.get(this).scaledTouchSlop.toFloat() }

    /**
     * The launcher is registered at construction, before the activity starts, as the result API
     * requires. A null uri means nothing was picked.
     */
    private val midiImportLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) handlePatternMidiImportPicked(uri)
    }

    private val playheadUiRunnable = object : Runnable {
        override fun run() {
            if (!isPlaying) return
            // The loop length never drops below 1024 steps, even if transportLoopSteps is set
            // lower, so the playhead can move past the pattern end before it wraps.
            val loopSteps = transportLoopSteps.coerceAtLeast(1024)
            val stepNs = transportStepDurationNs.coerceAtLeast(1L)
            val nowNs = System.nanoTime()
            // If the clock reads earlier than the recorded start, the elapsed time is clamped to 0
            // instead of producing a negative step.
            val deltaNs = (nowNs - transportStartTimeNs).coerceAtLeast(0L)
            val loopDurationNs = stepNs * loopSteps
            val loopOffsetNs = if (loopDurationNs > 0L) deltaNs % loopDurationNs else 0L
            // Example: a step of 125 ms, 1024 loop steps and 130 s elapsed give a 128 s loop, a 2
            // s offset, and from start step 0 a playhead at step 16.
            val continuousStep = (transportStartStep + loopOffsetNs.toDouble() / stepNs.toDouble())
                .toFloat()
                // 끝에 도달하면 즉시 루프 시작점으로 복귀한다.
                .rem(loopSteps)
                .let { if (it >= 0f) it else 0f }
            playheadStep = continuousStep
            pianoRollView.setPlayheadStep(playheadStep)
            pianoRollTimelineHeader.setPlayheadStep(playheadStep)
            // The runnable reposts itself about every 16 ms, and the chain ends once isPlaying is
            // false.
            handler.postDelayed(this, 16L)
        }
    }

}
