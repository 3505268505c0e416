/*
 * Hosts the editor for one stored pattern: a piano roll for notes, a controller lane laid over it,
 * a ruler and a pitch column kept in scroll step with the note area, a channel drawer, and dialogs
 * for snap, tempo, instrument choice and MIDI import. onCreate looks the pattern up from the
 * "pattern_id" extra and prepares it for editing. That one mutable object is then shared by both
 * editor views, and edits are written back through
 * AppRepository.commitPatternEditorStateToSelectedChannel. Playback is handed to AppAudioEngine's
 * scheduled pattern. A main-thread runnable projects the playhead from the start time and step
 * duration that restartTransportFrom records.
 */
package com.beldavex.smeseq

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.util.concurrent.locks.LockSupport
import kotlin.comparisons.compareBy
import kotlin.math.roundToLong

class PatternEditorActivity : AppCompatActivity() {
    /**
     * Default length of new notes, in steps. Every assignment clamps the pattern's
     * lastNoteLengthSteps into 32..1024, so a stored 16 becomes 32 and a stored 2000 becomes 1024.
     */
    private var currentLength: Int = 64
    /**
     * Starts on the velocity controller and is changed only by the controller picker. Every
     * syncVelocityEditor call sends it to the controller lane again, so the lane cannot drift to a
     * different controller after a refresh.
     */
    internal var currentControllerId: String = ControllerDefinitions.VELOCITY.id
    /**
     * Assigned in onCreate from the repository lookup and replaced after a MIDI import. It stays
     * unassigned when the lookup fails, and the save helpers check isInitialized before reading
     * it.
     */
    internal lateinit var pattern: PatternData
    /**
     * True between enterControllerMode and closeControllerMode. It routes cut, copy, delete and
     * paste to the controller lane, and decides which of the two selection popups may appear.
     */
    private var controllerModeActive: Boolean = false
    /**
     * Read by the playhead runnable at the start of every tick. Setting it false ends that chain
     * at its next run, even when its pending callback was not removed.
     */
    private var isPlaying: Boolean = false
    /**
     * Playhead position in steps, fractional while playing. Restarts begin from it. Controller
     * paste uses it truncated to an Int, so 12.7 pastes at step 12.
     */
    private var playheadStep: Float = 0f
    /**
     * Set just before the mixer is launched so the following onPause leaves playback running. Both
     * onPause and onResume clear it, so it covers exactly one pause.
     */
    private var keepTransportRunningForMixerLaunch: Boolean = false
    /**
     * Re-entrancy guard for mirroring. While one horizontal scroller copies its offset onto the
     * other, the other's listener must not copy it back and start a feedback loop.
     */
    private var syncingHorizontalScroll = false
    /**
     * Vertical counterpart, set by the programmatic scroll helpers around paired scrollTo calls.
     * The vertical listeners installed in configureFixedPianoRollChrome do not consult it.
     */
    private var syncingVerticalScroll = false
    /**
     * Becomes true once the saved or default scroll offset has been applied. Later onResume calls
     * then restore only the zoom, which keeps the scroll position the user left.
     */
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
    /**
     * The floating cut/copy/delete/paste bar. At most one is kept, because every show dismisses
     * the previous window before creating a new one.
     */
    private var selectionPopupWindow: PopupWindow? = null
    private lateinit var btnSelectionCut: Button
    private lateinit var btnSelectionCopy: Button
    private lateinit var btnSelectionPaste: Button
    /**
     * Nullable because it is looked up by resource name at runtime, and the layout may not define
     * that id.
     */
    private var btnSelectionSelectAll: Button? = null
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
    /**
     * updateNoteSelectionToolbar and updateControllerSelectionToolbar write these two flags false
     * whatever argument they get. As a result renderToolbarState never takes its selection-toolbar
     * branches, and the selection actions appear only in the floating popup.
     */
    private var noteSelectionToolbarVisible = false
    private var controllerSelectionToolbarVisible = false
    /**
     * Remember whether each editor reported clipboard content. renderToolbarState combines them
     * with the visibility flags to show or hide the inline paste button.
     */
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

    /**
     * Main-thread handler that runs the playhead ticks and any restart posted from a background
     * timing loop.
     */
    private val handler = Handler(Looper.getMainLooper())
    internal val channelGestureHandler = Handler(Looper.getMainLooper())
    /**
     * stopTransportThread takes whatever thread is stored here, clears the field, interrupts the
     * thread and waits briefly for it to end.
     */
    private var transportThread: Thread? = null
    /**
     * Incremented on every start and every stop. A loop or wait that captured an older value sees
     * the mismatch in shouldKeepTransportRunning and exits.
     */
    @Volatile
    private var transportGeneration = 0
    /**
     * Clock origin of the current run, taken from System.nanoTime. The playhead is
     * transportStartStep plus the elapsed time divided by transportStepDurationNs, wrapped at the
     * loop length.
     */
    @Volatile
    private var transportStartTimeNs: Long = 0L
    @Volatile
    private var transportStartStep: Float = 0f
    /**
     * Starts at 1 ns rather than 0. Readers also coerce it to at least 1 before dividing, so
     * nothing divides by zero.
     */
    @Volatile
    private var transportStepDurationNs: Long = 1L
    /**
     * Loop length in steps, written by restartTransportFrom. The playhead runnable applies the
     * same 1024 floor when it reads it.
     */
    @Volatile
    private var transportLoopSteps: Int = 1024
    /**
     * Long-press delay for channel drawer rows: the platform long-press timeout plus 120 ms.
     */
    internal val channelLongPressTimeoutMs = ViewConfiguration.getLongPressTimeout() + 120L
    /**
     * Lazy, so the scaled touch slop is read on first use, after the activity has a working
     * context.
     */
    internal val channelTouchSlop by lazy { ViewConfiguration.get(this).scaledTouchSlop.toFloat() }

    /**
     * Registered while the activity is constructed, which the Activity Result API requires before
     * the activity starts. A dismissed picker delivers null, and null is ignored here.
     */
    private val midiImportLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) handlePatternMidiImportPicked(uri)
    }

    /**
     * Projects the playhead from the wall clock instead of counting ticks. A late or skipped frame
     * therefore never makes it drift from the audio engine's schedule.
     */
    private val playheadUiRunnable = object : Runnable {
        override fun run() {
            if (!isPlaying) return
            // Uses the same 1024-step floor as restartTransportFrom, so the projection wraps at
            // the same point the engine was told to loop.
            val loopSteps = transportLoopSteps.coerceAtLeast(1024)
            val stepNs = transportStepDurationNs.coerceAtLeast(1L)
            val nowNs = System.nanoTime()
            // A negative delta is clamped to 0, which can happen if a tick runs before a new start
            // time is visible.
            val deltaNs = (nowNs - transportStartTimeNs).coerceAtLeast(0L)
            val loopDurationNs = stepNs * loopSteps
            // Elapsed time is first reduced to an offset within one loop, then converted to steps.
            // This keeps the double division small even after long playback.
            val loopOffsetNs = if (loopDurationNs > 0L) deltaNs % loopDurationNs else 0L
            // Example: with stepNs 1,000,000, loopSteps 1024, a start step of 1000 and 30 ms
            // elapsed, the sum is 1000 + 30 = 1030, and rem 1024 gives 6. A negative result is
            // pinned to 0.
            val continuousStep = (transportStartStep + loopOffsetNs.toDouble() / stepNs.toDouble())
                .toFloat()
                // On reaching the end it returns at once to the loop start.
                .rem(loopSteps)
                .let { if (it >= 0f) it else 0f }
            playheadStep = continuousStep
            pianoRollView.playheadStep = playheadStep
            pianoRollTimelineHeader.setPlayheadStep(playheadStep)
            // Reposts itself about every 16 ms while isPlaying holds. restartTransportFrom removes
            // any pending copy before posting, so only one chain runs at a time.
            handler.postDelayed(this, 16L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The saved theme is applied before super.onCreate and setContentView, so the inflated
        // views pick it up.
        ThemeManager.applySavedTheme(this)
        super.onCreate(savedInstanceState)
        ImmersiveMode.install(this)
        setContentView(R.layout.activity_pattern_editor)
        UiText.apply(findViewById(android.R.id.content))
        // Prepares the runtime before the AppRepository reads further down in this method.
        AppRuntimeBootstrap.ensureReady(applicationContext)

        toolbarNormal = findViewById(R.id.toolbarNormal)
        toolbarSelection = findViewById(R.id.toolbarSelection)
        toolbarController = findViewById(R.id.toolbarController)

        btnSelectionCut = findViewById(R.id.btnSelectionCut)
        btnSelectionCopy = findViewById(R.id.btnSelectionCopy)
        btnSelectionDelete = findViewById(R.id.btnSelectionDelete)
        btnSelectionPaste = findViewById(R.id.btnSelectionPaste)
        btnSelectionSelectAll = findOptionalButton("btnSelectionSelectAll")

        btnBack = findViewById(R.id.btnBack)
        btnInstrument = findViewById(R.id.btnInstrument)
        btnAddChannel = findViewById(R.id.btnAddChannel)
        btnSelectChannels = findViewById(R.id.btnSelectChannels)
        btnEditPatch = findViewById(R.id.btnEditPatch)
        btnMixer = findViewById(R.id.btnMixer)
        btnImportMidi = findViewById(R.id.btnImportMidi)
        btnAutoCc = findViewById(R.id.btnAutoCc)
        btnPlayPause = findViewById(R.id.btnPlayPause)
        btnStop = findViewById(R.id.btnStop)

        tvPatternName = findViewById(R.id.tvPatternName)
        tvBpm = findViewById(R.id.tvBpm)
        btnPatternSnap = findViewById(R.id.btnPatternSnap)
        btnLengthDown = findViewById(R.id.btnLengthDown)
        btnLengthUp = findViewById(R.id.btnLengthUp)
        tvLength = findViewById(R.id.tvLength)
        tvInstrumentSummary = findViewById(R.id.tvInstrumentSummary)
        tvEditorStatus = findViewById(R.id.tvEditorStatus)

        pianoRollViewport = findViewById(R.id.pianoRollViewport)
        mainContentHorizontalScroll = findViewById(R.id.mainContentHorizontalScroll)
        mainContentVerticalScroll = findViewById(R.id.mainContentVerticalScroll)
        fixedHeaderHorizontalScroll = findViewById(R.id.fixedHeaderHorizontalScroll)
        fixedPitchVerticalScroll = findViewById(R.id.fixedPitchVerticalScroll)
        tvPitchCorner = findViewById(R.id.tvPitchCorner)

        pianoRollTimelineHeader = findViewById(R.id.pianoRollTimelineHeader)
        pianoRollPitchStrip = findViewById(R.id.pianoRollPitchStrip)
        pianoRollView = findViewById(R.id.pianoRollView)

        channelDrawerOverlay = findViewById(R.id.channelDrawerOverlay)
        channelDrawerDim = findViewById(R.id.channelDrawerDim)
        channelDrawerPanel = findViewById(R.id.channelDrawerPanel)
        channelDrawerContent = findViewById(R.id.channelDrawerContent)
        tvChannelDrawerTitle = findViewById(R.id.tvChannelDrawerTitle)
        tvChannelDrawerHint = findViewById(R.id.tvChannelDrawerHint)

        controllerOverlay = findViewById(R.id.controllerOverlay)
        btnControllerSelect = findViewById(R.id.btnControllerSelect)
        btnVelModeFree = findViewById(R.id.btnVelModeFree)
        btnVelModeLine = findViewById(R.id.btnVelModeLine)
        btnVelModeLineCurve2 = findViewById(R.id.btnVelModeLineCurve2)
        btnVelModeCurve = findViewById(R.id.btnVelModeCurve)
        btnVelModeSquare = findViewById(R.id.btnVelModeSquare)
        btnControllerClose = findViewById(R.id.btnControllerClose)
        velocityEditorView = findViewById(R.id.velocityEditorView)

        // A missing extra becomes an empty id. If no pattern matches, the activity finishes and
        // returns before any view is configured or listener attached, and pattern stays
        // unassigned.
        val patternId = intent.getStringExtra("pattern_id") ?: ""
        val loadedPattern = AppRepository.getPatternById(patternId)
        if (loadedPattern == null) {
            finish()
            return
        }

        // Editing works on the object returned by preparePatternForEditing, not on the loaded one.
        // A blank snap mode is filled with the sixteenth setting before any view reads it.
        pattern = AppRepository.preparePatternForEditing(loadedPattern)
        if (pattern.patternSnapMode.isBlank()) {
            pattern.patternSnapMode = SnapResolution.SIXTEENTH.storageName
        }
        currentLength = pattern.lastNoteLengthSteps.coerceIn(32, 1024)
        tvPatternName.text = pattern.name
        btnControllerSelect.text = ControllerDefinitions.byId(currentControllerId).displayName

        btnImportMidi.setOnClickListener { onImportMidiClick() }
        btnPatternSnap.setOnClickListener { onSnapClick() }

        // The piano roll gets its pattern, snap, zoom and note length here. The sync calls below
        // copy its geometry into the ruler, pitch strip and controller lane, so this order must be
        // kept.
        configureFixedPianoRollChrome()
        pianoRollView.setPattern(pattern)
        pianoRollView.setSnapMode(SnapResolution.fromName(pattern.patternSnapMode))
        pianoRollView.setZoomState(pattern.pianoRollStepWidthPx, pattern.pianoRollRowHeightPx)
        pianoRollView.setNoteLengthSteps(currentLength)
        pianoRollView.playheadStep = playheadStep
        velocityEditorView.setPattern(pattern)
        velocityEditorView.setController(currentControllerId)
        velocityEditorView.setVisibleSteps(pattern.visibleBars * Timing.STEPS_PER_BAR)
        // The controller lane starts in FREE mode on every creation. updateVelocityModeButtons
        // then disables the Free button to mark it as the active mode.
        velocityEditorView.editMode = VelocityEditorView.EditMode.FREE
        syncVelocityEditorGeometry()
        updateVelocityModeButtons()
        updateLengthText()
        updateBpmText()
        updatePatternSnapButton()
        // The length stepper controls stay hidden.
        btnLengthDown.visibility = View.GONE
        btnLengthUp.visibility = View.GONE
        tvLength.visibility = View.GONE
        // The refreshes below only read state set above. updateNoteSelectionToolbar(false, false)
        // starts with no popup, and renderToolbarState then shows the normal toolbar.
        updateTransportUi()
        updateInstrumentSummary()
        updateChannelButtons()
        renderChannelDrawer()
        updateNoteSelectionToolbar(false, false)
        renderToolbarState()
        syncFixedPianoRollChromeGeometry()
        syncControllerOverlayGeometry()
        // Runs last because it reads the pattern's saved zoom and scroll. The scroll part is
        // posted until after layout, when the viewport height is known.
        restoreOrInitPianoRollScrollPosition()

        // Every edit callback commits the shared pattern to its selected channel and refreshes the
        // instrument summary. The controller lane is invalidated because it draws from the same
        // note data.
        pianoRollView.statusCallback = { message -> onPianoRollStatus(message) }
        pianoRollView.notePreviewCallback = { note -> onPianoRollNotePreview(note) }
        // Each edit commits the pattern to its selected channel and redraws the controller lane;
        // only note additions also refresh the channel buttons.
        pianoRollView.noteAddedCallback = {
            AppRepository.commitPatternEditorStateToSelectedChannel(pattern)
            updateInstrumentSummary()
            updateChannelButtons()
            velocityEditorView.invalidate()
        }
        // A resize also updates the length status and the default note length. While playing, it
        // restarts the transport at the playhead, so the loop end is read again from
        // playbackEndStep.
        pianoRollView.noteResizedCallback = {
            AppRepository.commitPatternEditorStateToSelectedChannel(pattern)
            updateInstrumentSummary()
            velocityEditorView.invalidate()
            onPianoRollNoteLengthChanged(it)
            onPatternLengthChanged()
        }
        pianoRollView.notesChangedCallback = {
            AppRepository.commitPatternEditorStateToSelectedChannel(pattern)
            updateInstrumentSummary()
            velocityEditorView.invalidate()
        }
        // The piano roll reports the selection state and count. onNoteSelectionChanged turns that
        // into the popup and a status line.
        pianoRollView.actionModeChangedCallback = { hasSelection, hasPaste, count ->
            onNoteSelectionChanged(hasSelection, hasPaste, count)
        }
        // Playhead drags in the piano roll are copied to the controller lane here. Through
        // onPlayheadMoved they also reach the ruler and a running transport.
        pianoRollView.playheadChangedCallback = { step ->
            playheadStep = step
            velocityEditorView.playheadStep = step
            onPlayheadMoved(step)
        }
        // After a zoom or scroll inside the piano roll, the ruler and pitch strip take its
        // offsets. The new zoom is then saved into the pattern and the fixed chrome resized.
        pianoRollView.geometryChangedCallback = {
            pianoRollTimelineHeader.syncScroll(pianoRollView.getHorizontalScroll())
            pianoRollPitchStrip.syncScroll(pianoRollView.getVerticalScroll())
            onPianoRollZoomChanged()
        }
        // Lets the piano roll ask which vertical band of its content is visible: the outer
        // scroller's offset and its height.
        pianoRollView.verticalViewportProvider = {
            pianoRollViewport()
        }
        // Lets the piano roll auto-scroll while dragging near an edge. It receives the number of
        // pixels actually moved, which may be less than requested or 0.
        pianoRollView.requestVerticalAutoScrollBy = { delta ->
            onPianoRollScrollRequest(delta)
        }
        velocityEditorView.statusCallback = { message -> onControllerStatus(message) }
        velocityEditorView.actionModeChangedCallback = { hasSelection, hasPaste, count ->
            onControllerSelectionChanged(hasSelection, hasPaste, count)
        }

        // EN: Wire toolbar, drawer, and overlay actions.
        // KO: 상단 툴바, drawer, overlay 액션을 연결합니다.
        btnBack.setOnClickListener { onBackClick() }
        btnInstrument.setOnClickListener { onInstrumentClick() }
        btnAddChannel.setOnClickListener { onAddChannelClick() }
        btnSelectChannels.setOnClickListener { onOpenDrawerClick() }
        channelDrawerDim.setOnClickListener { onCloseDrawerClick() }
        btnEditPatch.setOnClickListener { onEditPatchClick() }
        // Enters controller mode first, then opens the controller list, so the chosen controller
        // lands in an already active lane.
        btnAutoCc.setOnClickListener { onControllerClick(); onControllerPickerClick() }
        btnMixer.setOnClickListener { onMixerClick() }
        btnSelectionCut.setOnClickListener { onCutClick() }
        btnSelectionCopy.setOnClickListener { onCopyClick() }
        btnSelectionDelete.setOnClickListener { onDeleteClick() }
        btnSelectionPaste.setOnClickListener { onPasteClick() }
        btnSelectionSelectAll?.setOnClickListener { onSelectAllClick() }
        btnControllerSelect.setOnClickListener { onControllerPickerClick() }
        btnVelModeFree.setOnClickListener { onFreeModeClick() }
        btnVelModeLine.setOnClickListener { onLineModeClick() }
        btnVelModeLineCurve2.setOnClickListener { onLineCurveModeClick() }
        btnVelModeCurve.setOnClickListener { onCurveModeClick() }
        btnVelModeSquare.setOnClickListener { onSquareModeClick() }
        // Closes controller mode, then overwrites its status line with this listener's own
        // message.
        btnControllerClose.setOnClickListener {
            onCloseControllerClick()
            onPianoRollStatus("컨트롤러 패널 닫힘")
        }

        btnPlayPause.setOnClickListener { onPlayPauseClick() }
        // stopTransport already zeroes the playhead in the piano roll and ruler. This listener
        // also zeroes the controller lane and then replaces the status text set by onStopClick.
        btnStop.setOnClickListener {
            onStopClick()
            playheadStep = 0f
            velocityEditorView.playheadStep = 0f
            pianoRollTimelineHeader.setPlayheadStep(0f)
            pianoRollView.playheadStep = 0f
            updateTransportUi()
            onPianoRollStatus("정지됨")
        }
        tvBpm.setOnClickListener { onBpmClick() }
    }

    // Callbacks wired up in onCreate.

    private fun onImportMidiClick() {
        midiImportLauncher.launch(arrayOf("audio/midi", "audio/x-midi", "application/octet-stream", "*/*"))
    }

    private fun onSnapClick() {
        showPatternSnapDialog()
    }

    /**
     * Piano roll status messages also resync the controller lane, because the edits that produce
     * them can change the data it draws.
     */
    private fun onPianoRollStatus(message: String) {
        tvEditorStatus.text = message
        syncVelocityEditor()
    }

    private fun onPianoRollNotePreview(note: MidiNoteData) {
        previewNoteForSelectedChannel(note)
    }

    private fun onPianoRollNoteLengthChanged(note: MidiNoteData) {
        tvEditorStatus.text = "Length changed: ${note.pitch} / len ${note.lengthSteps} / vel ${note.velocity}"
    }

    /**
     * The playback loop length comes from pianoRollView.playbackEndStep at restart time. A running
     * transport is therefore restarted at the current playhead to pick up a changed length.
     */
    private fun onPatternLengthChanged() {
        currentLength = pattern.lastNoteLengthSteps.coerceIn(32, 1024)
        updateLengthText()
        syncVelocityEditor()
        syncFixedPianoRollChromeGeometry()
        if (isPlaying) {
            restartTransportFrom(playheadStep, false)
        }
    }

    private fun onNoteSelectionChanged(hasSelection: Boolean, hasPaste: Boolean, count: Int) {
        updateNoteSelectionToolbar(hasSelection, hasPaste)
        // The count is reported only in note mode, so a note selection cannot overwrite
        // controller-mode status text.
        if (!controllerModeActive && hasSelection && count > 0) {
            tvEditorStatus.text = "Selected $count note(s)"
        }
    }

    /**
     * Restarting from the new step realigns both the engine schedule and the projected playhead.
     * Otherwise the runnable would keep extrapolating from the old start.
     */
    private fun onPlayheadMoved(step: Float) {
        playheadStep = step
        pianoRollTimelineHeader.setPlayheadStep(step)
        if (isPlaying) {
            restartTransportFrom(step, false)
        }
        tvEditorStatus.text = "Playhead moved to step ${step.toInt() + 1}"
    }

    private fun onPianoRollZoomChanged() {
        saveCurrentPianoRollZoomState()
        syncVelocityEditorGeometry()
        syncFixedPianoRollChromeGeometry()
    }

    // Current vertical scroll offset and visible height of the note area.
    private fun pianoRollViewport(): Pair<Int, Int> {
        return mainContentVerticalScroll.scrollY to mainContentVerticalScroll.height
    }

    /**
     * Forwards the piano roll's auto-scroll request and returns the applied delta in pixels.
     */
    private fun onPianoRollScrollRequest(deltaPx: Int): Int {
        return scrollPianoRollVerticallyBy(deltaPx)
    }

    private fun onVelocityEditorScrollRequest(deltaPx: Int): Int {
        return scrollPianoRollVerticallyBy(deltaPx)
    }

    /**
     * A controller edit made while playing restarts the transport at the playhead. The engine is
     * then rescheduled from the edited pattern.
     */
    private fun onControllerStatus(message: String) {
        tvEditorStatus.text = message
        updateInstrumentSummary()
        if (isPlaying) {
            restartTransportFrom(playheadStep, false)
        }
    }

    /**
     * Same pattern as onNoteSelectionChanged, but the status is written only while controller mode
     * is active.
     */
    private fun onControllerSelectionChanged(hasSelection: Boolean, hasPaste: Boolean, count: Int) {
        updateControllerSelectionToolbar(hasSelection, hasPaste)
        if (controllerModeActive && hasSelection && count > 0) {
            tvEditorStatus.text = "Selected $count point(s)"
        }
    }

    /**
     * Back closes an open channel drawer first. Only a second press, with the drawer hidden,
     * finishes the activity.
     */
    private fun onBackClick() {
        if (channelDrawerOverlay.visibility == View.VISIBLE) {
            closeChannelDrawer()
            return
        }
        finish()
    }

    /**
     * A layer channel has no instrument of its own, so both the instrument and patch buttons open
     * the layer editor for it.
     */
    private fun onInstrumentClick() {
        if (isLayerSelected()) {
            openLayerEditor()
            return
        }
        showSoundfontPickerDialog()
    }

    private fun onAddChannelClick() {
        showAddChannelDialog()
    }

    private fun onOpenDrawerClick() {
        openChannelDrawer()
    }

    private fun onCloseDrawerClick() {
        closeChannelDrawer()
    }

    private fun onEditPatchClick() {
        if (isLayerSelected()) {
            openLayerEditor()
            return
        }
        // Passes only the pattern id. EditPatchActivity reads the rest from the repository, and
        // onResume refreshes the editor on return.
        startActivity(Intent(this, EditPatchActivity::class.java).putExtra("pattern_id", pattern.id))
    }

    private fun onControllerClick() {
        enterControllerMode()
    }

    /**
     * Marks the coming pause as a mixer launch, so onPause does not stop playback.
     */
    private fun onMixerClick() {
        keepTransportRunningForMixerLaunch = true
        startActivity(Intent(this, MixerActivity::class.java))
    }

    private fun onCutClick() {
        // Controller mode alone is not enough to route to the controller lane; the lane must also
        // have an active selection. Otherwise the selected notes are cut. Copy and delete follow
        // the same rule.
        if (controllerModeActive && velocityEditorView.isControllerActionModeActive()) {
            velocityEditorView.cutSelectedPoints()
            return
        }
        pianoRollView.cutSelectedNotes()
    }

    private fun onCopyClick() {
        if (controllerModeActive && velocityEditorView.isControllerActionModeActive()) {
            velocityEditorView.copySelectedPoints()
            return
        }
        pianoRollView.copySelectedNotes()
    }

    private fun onDeleteClick() {
        if (controllerModeActive && velocityEditorView.isControllerActionModeActive()) {
            velocityEditorView.deleteSelectedPoints()
            return
        }
        pianoRollView.deleteSelectedNotes()
    }

    private fun onPasteClick() {
        // Paste routes on clipboard content rather than selection, so controller points can be
        // pasted at the playhead with nothing selected.
        if (controllerModeActive && velocityEditorView.hasControllerClipboardData()) {
            velocityEditorView.pasteClipboardAtPlayhead(playheadStep.toInt())
            return
        }
        pianoRollView.pasteClipboardAtPlayhead()
    }

    private fun onSelectAllClick() {
        pianoRollView.selectAllNotes()
    }

    private fun onControllerPickerClick() {
        showControllerPickerDialog()
    }

    private fun onFreeModeClick() {
        setVelocityMode(VelocityEditorView.EditMode.FREE)
    }

    private fun onLineModeClick() {
        // The same Line button means LINE_CURVE_1 for pitch bend and LINE for every other
        // controller.
        setVelocityMode(
            if (isPitchBendControllerSelected()) VelocityEditorView.EditMode.LINE_CURVE_1
            else VelocityEditorView.EditMode.LINE
        )
    }

    private fun onLineCurveModeClick() {
        setVelocityMode(VelocityEditorView.EditMode.LINE_CURVE_2)
    }

    private fun onCurveModeClick() {
        setVelocityMode(VelocityEditorView.EditMode.CURVE)
    }

    private fun onSquareModeClick() {
        setVelocityMode(VelocityEditorView.EditMode.SQUARE)
    }

    private fun onCloseControllerClick() {
        closeControllerMode()
    }

    /**
     * Toggles between pauseTransport, which keeps the playhead, and startTransport, which resumes
     * from it.
     */
    private fun onPlayPauseClick() {
        if (isPlaying) {
            pauseTransport()
            return
        }
        startTransport()
    }

    private fun onStopClick() {
        stopTransport()
        tvEditorStatus.text = "Playback stopped"
    }

    private fun onBpmClick() {
        showBpmInputDialog()
    }

    /**
     * The flag is cleared here as well, so a mixer launch that never reached onPause cannot leak
     * into a later pause. The rest pushes the current pattern object back into every view and
     * re-applies geometry and zoom.
     */
    override fun onResume() {
        super.onResume()
        keepTransportRunningForMixerLaunch = false
        ImmersiveMode.apply(this)
        refreshPatternEditorAfterChannelChange()
        syncVelocityEditor()
        syncVelocityEditorGeometry()
        syncFixedPianoRollChromeGeometry()
        syncControllerOverlayGeometry()
        restoreOrInitPianoRollScrollPosition()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            ImmersiveMode.apply(this)
        }
    }

    /**
     * The view state is saved before a possible pause. The mixer flag is read, then cleared, so
     * only this one pause is skipped.
     */
    override fun onPause() {
        super.onPause()
        saveCurrentPianoRollViewState()
        val shouldKeepTransportRunning = keepTransportRunningForMixerLaunch
        keepTransportRunningForMixerLaunch = false
        if (isPlaying && !shouldKeepTransportRunning) {
            pauseTransport()
        }
    }

    /**
     * getIdentifier returns 0 when the layout defines no such id. The method then returns null
     * instead of calling findViewById.
     */
    private fun findOptionalButton(idName: String): Button? {
        val id = resources.getIdentifier(idName, "id", packageName)
        return if (id != 0) {
            findViewById<Button>(id)
        } else {
            null
        }
    }

    private fun configureFixedPianoRollChrome() {
        // The horizontal offset is stored in the pattern on every change, even when the change
        // came from mirroring the ruler.
        mainContentHorizontalScroll.onScrollChangedListener = { x, _ ->
            pattern.pianoRollScrollX = x
            if (!syncingHorizontalScroll) {
                syncingHorizontalScroll = true
                fixedHeaderHorizontalScroll.scrollTo(x, 0)
                syncingHorizontalScroll = false
            }
        }

        fixedHeaderHorizontalScroll.onScrollChangedListener = { x, _ ->
            if (!syncingHorizontalScroll) {
                syncingHorizontalScroll = true
                mainContentHorizontalScroll.scrollTo(x, 0)
                pattern.pianoRollScrollX = x
                syncingHorizontalScroll = false
            }
        }

        // Each vertical scroller copies its offset to the other. The controller overlay follows
        // the same offset, and the whole view state is saved on every change.
        mainContentVerticalScroll.onScrollChangedListener = { _, y ->
            fixedPitchVerticalScroll.scrollTo(0, y)
            syncControllerOverlayGeometry(y)
            saveCurrentPianoRollViewState()
        }

        fixedPitchVerticalScroll.onScrollChangedListener = { _, y ->
            mainContentVerticalScroll.scrollTo(mainContentVerticalScroll.scrollX, y)
            syncControllerOverlayGeometry(y)
            saveCurrentPianoRollViewState()
        }

        // A tap on the ruler moves the playhead everywhere and restarts a running transport from
        // that step without a start message.
        pianoRollTimelineHeader.setOnStepTapped { step ->
            run {
                playheadStep = step
                this@PatternEditorActivity.pianoRollTimelineHeader.setPlayheadStep(step)
                pianoRollView.playheadStep = step
                if (isPlaying) {
                    restartTransportFrom(step, announce = false)
                }
            }
            tvEditorStatus.text = "Playhead moved to beat ${step.toInt() + 1}"
        }
    }

    // Main content scrolled vertically: remember the offset and mirror it on the fixed pitch column.
    private fun onMainContentVerticalScroll(scrollX: Int, scrollY: Int) {
            pattern.pianoRollScrollY = scrollY
            syncControllerOverlayAnchor(scrollY)
            // The flag stops the pitch column's own listener from echoing the offset back while it
            // is being mirrored.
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
            // The step is clamped to [0, visible length]. With 4 visible bars, any tap past 4 bars
            // lands on the last boundary, and a negative step becomes 0.
            val clampedStep = step.coerceIn(0f, (pattern.visibleBars * Timing.STEPS_PER_BAR).toFloat().coerceAtLeast(0f))
            playheadStep = clampedStep
            pianoRollView.playheadStep = playheadStep
            pianoRollTimelineHeader.setPlayheadStep(playheadStep)
            if (isPlaying) {
                restartTransportFrom(clampedStep, false)
            }
            tvEditorStatus.text = "Playhead moved to step ${clampedStep.toInt() + 1}"
    }

    private fun syncFixedPianoRollChromeGeometry() {
            // Sizes are taken from the piano roll, with a floor of 1 px so layout params are never
            // zero before the piano roll has measured.
            val labelW = pianoRollView.leftLabelWidthPx.toInt().coerceAtLeast(1)
            val rulerH = pianoRollView.headerHeightPx.toInt().coerceAtLeast(1)

            (tvPitchCorner.layoutParams as FrameLayout.LayoutParams).apply {
                // The corner cell is label-width by ruler-height. The ruler scroller starts after
                // the label column, and the pitch column starts below the ruler.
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
            // The ruler and pitch strip draw with copies of the piano roll's metrics, so every
            // zoom or snap change must pass through this method.
            pianoRollTimelineHeader.setHeaderHeightPx(pianoRollView.headerHeightPx)
            pianoRollTimelineHeader.setStepWidthPx(pianoRollView.stepWidthPx)
            pianoRollTimelineHeader.setVisibleSteps(pattern.visibleBars * Timing.STEPS_PER_BAR)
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
            // Height comes from the vertical scroller, or from the viewport frame if the scroller
            // is not yet laid out. If both are 0, the height is left unchanged.
            val targetContentH = when {
                mainContentVerticalScroll.height > 0 -> mainContentVerticalScroll.height
                pianoRollViewport.height > 0 -> pianoRollViewport.height
                else -> 0
            }
            val targetContentW = pianoRollView.width
            // Layout params are reassigned only when a dimension really changes, which avoids a
            // relayout on every scroll.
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
            // Without an explicit offset, the scroller's current position is used. Scroll
            // listeners pass their fresh y to avoid reading a stale value.
            syncControllerOverlayAnchor(scrollYOverride ?: mainContentVerticalScroll.scrollY)
    }

    private fun syncControllerOverlayAnchor(scrollY: Int) {
            // Offsets the overlay by the vertical scroll amount, so it moves together with the
            // visible window of the note area.
            controllerOverlay.translationY = scrollY.toFloat()
    }

    /**
     * Centers pitch 60 in the viewport, then scrolls two rows further down. Example: an offset of
     * 2000 for pitch 60, a height of 800 and a row height of 30 give 2000 - 400 + 60 = 1660.
     * Before layout the height is 0 and the result is 0.
     */
    private fun defaultInitialScrollY(): Int {
            val viewportH = mainContentVerticalScroll.height
            if (viewportH <= 0) return 0
            val centeredTarget = pianoRollView.getPitchContentOffsetPx(60) - viewportH / 2
            val scrolledDown = centeredTarget + (pianoRollView.rowHeightPx * 2.0f).toInt()
            return scrolledDown.coerceAtLeast(0)
    }

    private fun saveCurrentPianoRollZoomState() {
        // Returns early if called before onCreate assigned the pattern.
        if (!::pattern.isInitialized) return
        pattern.pianoRollStepWidthPx = pianoRollView.stepWidthPx
        pattern.pianoRollRowHeightPx = pianoRollView.rowHeightPx
    }

    private fun saveCurrentPianoRollViewState() {
        if (!::pattern.isInitialized) return
        // Reads both offsets from the main scrollers, not the mirrored ones, then stores the zoom
        // as well.
        pattern.pianoRollScrollX = mainContentHorizontalScroll.scrollX
        pattern.pianoRollScrollY = mainContentVerticalScroll.scrollY
        saveCurrentPianoRollZoomState()
    }

    private fun restoreOrInitPianoRollScrollPosition() {
        // Zoom is restored on every call, including from onResume. The scroll offset is applied
        // only the first time.
        pianoRollView.setZoomState(
            pattern.pianoRollStepWidthPx,
            pattern.pianoRollRowHeightPx
        )
        if (initialScrollRestored) return
        // Posted so it runs after layout. defaultInitialScrollY needs a measured viewport height,
        // and scrollTo needs measured children.
        pianoRollViewport.post {

        val scrollX = pattern.pianoRollScrollX ?: 0
        // A missing saved X starts at 0. A missing saved Y uses the centred default computed from
        // the current layout.
        val scrollY = pattern.pianoRollScrollY ?: defaultInitialScrollY()

        syncingHorizontalScroll = true
        mainContentHorizontalScroll.scrollTo(scrollX, 0)
        fixedHeaderHorizontalScroll.scrollTo(scrollX, 0)
        syncingHorizontalScroll = false

        syncingVerticalScroll = true
        mainContentVerticalScroll.scrollTo(0, scrollY)
        fixedPitchVerticalScroll.scrollTo(0, scrollY)
        syncingVerticalScroll = false

        pattern.pianoRollScrollX = scrollX
        pattern.pianoRollScrollY = scrollY
        syncControllerOverlayGeometry(scrollY)
        initialScrollRestored = true
        }
    }

    private fun scrollPianoRollVerticallyBy(deltaPx: Int): Int {
        // The range is 0 to the child height minus the viewport height. Example: current 100, max
        // 150 and delta 80 give a target of 150, and the method returns 50. Returns 0 when nothing
        // moves or no child exists.
        val child = mainContentVerticalScroll.getChildAt(0) ?: return 0
        val maxScroll = (child.height - mainContentVerticalScroll.height).coerceAtLeast(0)
        val current = mainContentVerticalScroll.scrollY
        val target = (current + deltaPx).coerceIn(0, maxScroll)
        if (target == current) return 0

        syncingVerticalScroll = true
        mainContentVerticalScroll.scrollTo(0, target)
        fixedPitchVerticalScroll.scrollTo(0, target)
        syncingVerticalScroll = false
        pattern.pianoRollScrollY = target
        syncControllerOverlayAnchor(scrollY = target)
        return target - current
    }

    /**
     * Any note selection is cleared first, so only one popup source is active. The lane is then
     * resynced and sized before the toolbar switches.
     */
    private fun enterControllerMode() {
        pianoRollView.clearActionMode()
        controllerModeActive = true
        updateNoteSelectionToolbar(visible = false, hasPaste = false)
        syncVelocityEditor()
        syncVelocityEditorGeometry()
        syncControllerOverlayGeometry()
        renderToolbarState()
        tvEditorStatus.text = "${ControllerDefinitions.byId(currentControllerId).displayName} controller mode"
    }

    private fun closeControllerMode() {
        // Clears the lane selection and its popup. The overlay offset goes back to 0 before
        // renderToolbarState hides it.
        velocityEditorView.clearControllerActionMode()
        controllerModeActive = false
        updateControllerSelectionToolbar(visible = false, hasPaste = false)
        syncControllerOverlayAnchor(scrollY = 0)
        renderToolbarState()
        tvEditorStatus.text = "Controller mode closed"
    }

    /**
     * The list is built from ControllerDefinitions.ALL, with the current controller pre-checked.
     * Picking an entry switches the lane and closes the dialog.
     */
    private fun showControllerPickerDialog() {
        val themeMode = ThemeManager.resolveEffectiveThemeMode(this)
        val isDarkTheme = themeMode == ThemeManager.ThemeMode.DARK

        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 12)
            setBackgroundColor(if (isDarkTheme) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
        }

        // Keep the Balance (CC8) entry directly after Volume (CC7).
        val displayedControllers = ControllerDefinitions.ALL.toMutableList().apply {
            val volumeIndex = indexOfFirst { definition ->
                definition.displayName.contains("Volume", ignoreCase = true) &&
                    (definition.displayName.contains("CC7", ignoreCase = true) ||
                        definition.displayName.contains("CC 7", ignoreCase = true))
            }
            val balanceIndex = indexOfFirst { definition ->
                definition.displayName.contains("Balance", ignoreCase = true) &&
                    (definition.displayName.contains("CC8", ignoreCase = true) ||
                        definition.displayName.contains("CC 8", ignoreCase = true))
            }
            // Example: [Velocity, Volume CC7, Expression, Balance CC8] removes Balance from index
            // 3, finds Volume at 1 and inserts Balance at 2. If either entry is missing, the order
            // is left as it is.
            if (volumeIndex >= 0 && balanceIndex >= 0 && balanceIndex != volumeIndex + 1) {
                val balanceDefinition = removeAt(balanceIndex)
                // The Volume index is searched again because removing Balance from before Volume
                // would shift it down by one.
                val newVolumeIndex = indexOfFirst { definition ->
                    definition.displayName.contains("Volume", ignoreCase = true) &&
                        (definition.displayName.contains("CC7", ignoreCase = true) ||
                            definition.displayName.contains("CC 7", ignoreCase = true))
                }
                // The insert position is clamped to 0..size, which keeps the add call within the
                // list bounds.
                add((newVolumeIndex + 1).coerceAtLeast(0).coerceAtMost(size), balanceDefinition)
            }
        }

        val listView = ListView(this).apply {
            choiceMode = ListView.CHOICE_MODE_SINGLE
            setBackgroundColor(if (isDarkTheme) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
            divider = null
        }

        // A current controller that is not in the list falls back to checking the first row.
        val selectedIndex = displayedControllers.indexOfFirst { it.id == currentControllerId }.let { if (it >= 0) it else 0 }
        listView.adapter = object : BaseAdapter() {
            override fun getCount(): Int = displayedControllers.size

            override fun getItem(position: Int): Any = displayedControllers[position]

            override fun getItemId(position: Int): Long = position.toLong()

            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                // Recycled rows are reused only when they are TextViews. Text and colour are set
                // on every bind, so a reused row shows no stale values.
                val row = convertView as? TextView ?: TextView(this@PatternEditorActivity)
                row.text = displayedControllers[position].displayName
                row.setPadding(24, 24, 24, 24)
                row.setTextColor(if (isDarkTheme) 0xFFFFFFFF.toInt() else 0xFF000000.toInt())
                return row
            }
        }
        listView.setItemChecked(selectedIndex, true)

        // The list is 220 dp tall, converted with the display density. At density 2.0 it is 440
        // px.
        container.addView(
            listView,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (220 * resources.displayMetrics.density).toInt()
            )
        )

        val dialog = AlertDialog.Builder(
            this,
            if (isDarkTheme) {
                androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert
            } else {
                androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert
            }
        )
            .setTitle(UiText.get(this, "controller_edit_mode", "Controller Edit Mode"))
            .setView(container)
            .setNegativeButton(UiText.get(this, "close", "Close"), null)
            .create()

        // Switching controller clears any lane selection and its popup before the lane loads the
        // new controller's data.
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val definition = displayedControllers[position]
            currentControllerId = definition.id
            btnControllerSelect.text = definition.displayName
            velocityEditorView.clearControllerActionMode()
            updateControllerSelectionToolbar(visible = false, hasPaste = false)
            velocityEditorView.setController(currentControllerId)
            // Pitch bend uses curve line modes; other controllers use the straight line mode.
            val editMode = velocityEditorView.editMode
            if (isPitchBendControllerSelected() && editMode == VelocityEditorView.EditMode.LINE) {
                velocityEditorView.editMode = VelocityEditorView.EditMode.LINE_CURVE_1
            } else if (!isPitchBendControllerSelected() &&
                listOf(VelocityEditorView.EditMode.LINE_CURVE_1, VelocityEditorView.EditMode.LINE_CURVE_2).contains(editMode)
            ) {
                velocityEditorView.editMode = VelocityEditorView.EditMode.LINE
            }
            // Button labels and visibility are refreshed after the edit-mode adjustment, so they
            // match the mode the lane now uses.
            refreshControllerModeButtonsForCurrentController()
            velocityEditorView.refreshFromPattern()
            tvEditorStatus.text = "${definition.displayName} selected"
            (listView.adapter as BaseAdapter).notifyDataSetChanged()
            dialog.dismiss()
        }

        // The window background and Close button colour are set on show, when the dialog's window
        // and buttons exist.
        dialog.setOnShowListener {
            dialog.window?.decorView?.setBackgroundColor(if (isDarkTheme) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                ?.setTextColor(if (isDarkTheme) 0xFFFFFFFF.toInt() else 0xFF000000.toInt())
        }

        dialog.show()
    }

    private fun handlePatternMidiImportPicked(uri: Uri) {
        // The display name is read from the content provider. A missing cursor or an empty result
        // falls back to a fixed default file name.
        val fileName = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: "Imported MIDI.mid"

        // Any exception while parsing is shown as a long toast, and the import stops without
        // touching the pattern.
        val parsed = runCatching {
            MidiImportManager.parse(this, uri, fileName)
        }.getOrElse { error ->
            Toast.makeText(this, "Failed to read MIDI: ${error.message}", Toast.LENGTH_LONG).show()
            return
        }

        showPatternMidiImportOptions(parsed)
    }


    private fun showPatternMidiImportOptions(parsed: MidiImportManager.ParsedMidiFile) {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 8)
        }

        // The "all tracks" option and one radio button per parsed track share a single group, so
        // exactly one source is chosen.
        val sourceGroup = RadioGroup(this).apply { orientation = RadioGroup.VERTICAL }
        val allTracks = RadioButton(this).apply {
            text = UiText.get(this@PatternEditorActivity, "all_tracks", "All Tracks")
            isChecked = true
        }
        sourceGroup.addView(allTracks)
        // Checked again once it has an id, so the group unchecks it when a track is picked.
        sourceGroup.check(allTracks.id)
        // trackRows keeps the same order as parsed.trackInfos. The index of the checked button is
        // used as the track index.
        val trackRows = parsed.trackInfos.map { track ->
            RadioButton(this).also { rb ->
                rb.text = track.displayName
                sourceGroup.addView(rb)
            }
        }

        val allChannels = CheckBox(this).apply {
            text = UiText.get(this@PatternEditorActivity, "all_midi_channels", "All MIDI Channels")
            isChecked = true
        }
        // Channels 0..15 are labelled 1..16. They stay disabled while "All MIDI Channels" is
        // checked, and the listener enables them when it is unchecked.
        val channelChecks = (0..15).map { ch ->
            CheckBox(this).apply {
                text = "Channel ${ch + 1}"
                isEnabled = false
            }
        }
        allChannels.setOnCheckedChangeListener { _, checked ->
            channelChecks.forEach { it.isEnabled = !checked }
        }

        root.addView(sourceGroup)
        root.addView(allChannels)
        channelChecks.forEach(root::addView)

        AlertDialog.Builder(this)
            .setTitle(UiText.get(this, "import_midi", "Import MIDI"))
            .setView(root)
            .setPositiveButton(UiText.get(this, "ok", "OK")) { _, _ ->
                val selectedTrackIndex = if (allTracks.isChecked) null else trackRows.indexOfFirst { it.isChecked }.takeIf { it >= 0 }
                val channels = channelChecks.mapIndexedNotNull { index, check -> if (check.isChecked) index else null }.toSet()
                // An empty channel set is sent as "all channels". Unchecking the master box
                // without ticking any channel therefore still imports everything.
                val selection = MidiImportManager.ImportSelection(
                    allTracks.isChecked,
                    selectedTrackIndex,
                    allChannels.isChecked || channels.isEmpty(),
                    channels
                )
                // The import returns a target pattern that replaces the shared one. It is prepared
                // for editing, then pushed into every view by the refresh below.
                val result = MidiImportManager.importIntoRepository(parsed, selection, pattern, false, true)
                pattern = AppRepository.preparePatternForEditing(result.targetPattern)
                currentLength = pattern.lastNoteLengthSteps.coerceIn(32, 1024)
                refreshPatternEditorAfterChannelChange("Imported MIDI: ${result.createdChannelCount} channel(s), ${result.importedNoteCount} note(s)")
                updateBpmText()
                updatePatternSnapButton()
            }
            .setNegativeButton(UiText.get(this, "cancel", "Cancel"), null)
            .show()
    }

    private fun setVelocityMode(requestedMode: VelocityEditorView.EditMode) {
        // Curve line modes are only offered for pitch bend. A request for LINE_CURVE_1 or
        // LINE_CURVE_2 on any other controller becomes LINE.
        val mode = if (!isPitchBendControllerSelected() &&
            (requestedMode == VelocityEditorView.EditMode.LINE_CURVE_1 || requestedMode == VelocityEditorView.EditMode.LINE_CURVE_2)
        ) {
            VelocityEditorView.EditMode.LINE
        } else {
            requestedMode
        }

        velocityEditorView.editMode = mode
        updateVelocityModeButtons()

        // The label is only for the status line; the lane already received the mode above.
        val label = when (mode) {
            VelocityEditorView.EditMode.FREE -> "Free"
            VelocityEditorView.EditMode.LINE -> "Line"
            VelocityEditorView.EditMode.LINE_CURVE_1 -> "Line - Curve 1"
            VelocityEditorView.EditMode.LINE_CURVE_2 -> "Line - Curve 2"
            VelocityEditorView.EditMode.CURVE -> "Curve"
            VelocityEditorView.EditMode.SQUARE -> "Square"
        }
        tvEditorStatus.text = "${ControllerDefinitions.byId(currentControllerId).displayName} mode: $label"
    }

    private fun updateVelocityModeButtons() {
        // The button for the active mode is disabled to mark it. Pitch bend maps the Line button
        // to LINE_CURVE_1, so LINE_CURVE_1 disables that button.
        refreshControllerModeButtonsForCurrentController()
        val mode = velocityEditorView.editMode
        btnVelModeFree.isEnabled = mode != VelocityEditorView.EditMode.FREE
        val lineMode = if (isPitchBendControllerSelected()) VelocityEditorView.EditMode.LINE_CURVE_1 else VelocityEditorView.EditMode.LINE
        btnVelModeLine.isEnabled = mode != lineMode
        btnVelModeLineCurve2.isEnabled = mode != VelocityEditorView.EditMode.LINE_CURVE_2
        btnVelModeCurve.isEnabled = mode != VelocityEditorView.EditMode.CURVE
        btnVelModeSquare.isEnabled = mode != VelocityEditorView.EditMode.SQUARE
    }

    private fun isPitchBendControllerSelected(): Boolean = ControllerDefinitions.byId(currentControllerId).isPitchBend

    private fun refreshControllerModeButtonsForCurrentController() {
        // Pitch bend shows two curve line buttons. Other controllers show one plain Line button
        // and hide the second.
        val pitchBend = isPitchBendControllerSelected()
        if (pitchBend) {
            btnVelModeLine.text = "Line - Curve 1"
            btnVelModeLineCurve2.visibility = View.VISIBLE
            btnVelModeLineCurve2.text = "Line - Curve 2"
        } else {
            btnVelModeLine.text = "Line"
            btnVelModeLineCurve2.visibility = View.GONE
        }
    }

    private fun syncVelocityEditor() {
        // Pattern, controller, visible length, data reload and geometry are sent in this order.
        // The reload then reads the pattern and controller just set.
        velocityEditorView.setPattern(pattern)
        velocityEditorView.setController(currentControllerId)
        velocityEditorView.setVisibleSteps(pattern.visibleBars * Timing.STEPS_PER_BAR)
        velocityEditorView.refreshFromPattern()
        syncVelocityEditorGeometry()
    }

    private fun syncVelocityEditorGeometry() {
        // The controller lane lines its steps and rows up with the piano roll by receiving the
        // same label width, header height, step width, row height and row count.
        velocityEditorView.syncFromPianoRollGeometry(
            pianoRollView.leftLabelWidthPx,
            pianoRollView.headerHeightPx,
            pianoRollView.stepWidthPx,
            pianoRollView.rowHeightPx,
            pianoRollView.totalPitchRows
        )
    }

    private fun updateNoteSelectionToolbar(visible: Boolean, hasPaste: Boolean) {
        // The flag is cleared whatever the argument (see the field). The popup is shown only
        // outside controller mode, anchored on the piano roll's selection rectangle.
        noteSelectionToolbarVisible = false
        noteSelectionHasPaste = hasPaste
        renderToolbarState()
        if (!controllerModeActive) {
            if (visible) {
                showPatternSelectionPopup(pianoRollView, pianoRollView.getActionMenuAnchorRect(), hasPaste, isControllerMode = false)
            } else {
                dismissSelectionPopup()
            }
        }
    }

    private fun updateControllerSelectionToolbar(visible: Boolean, hasPaste: Boolean) {
        // Mirror of the note version: the popup is shown only while controller mode is active,
        // anchored on the lane's selection rectangle.
        controllerSelectionToolbarVisible = false
        controllerSelectionHasPaste = hasPaste
        renderToolbarState()
        if (controllerModeActive) {
            if (visible) {
                showPatternSelectionPopup(velocityEditorView, velocityEditorView.getActionMenuAnchorRect(), hasPaste, isControllerMode = true)
            } else {
                dismissSelectionPopup()
            }
        }
    }

    private fun dismissSelectionPopup() {
        // Safe to call with no popup; the reference is dropped either way.
        selectionPopupWindow?.dismiss()
        selectionPopupWindow = null
    }

    private fun showPatternSelectionPopup(
        anchorView: View,
        anchorRect: RectF?,
        hasPaste: Boolean,
        isControllerMode: Boolean
    ) {
        // A null anchor rectangle means there is nothing to point at, so any existing popup is
        // removed instead.
        if (anchorRect == null) {
            dismissSelectionPopup()
            return
        }

        val density = resources.displayMetrics.density
        val toolbar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            val horizontalPadding = (18f * density).toInt()
            val verticalPadding = (10f * density).toInt()
            setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
            background = GradientDrawable().apply {
                cornerRadius = 16f * density
                setColor(Color.BLACK)
            }
        }

        // Both variants have the same four actions. Paste stays visible but inert when the editor
        // reported no clipboard content.
        if (isControllerMode) {
            buildPopupAction(toolbar, this, "Cut", enabled = true) { cutVelocityPointsSelection(this) }
            buildPopupSeparator(toolbar, this)
            buildPopupAction(toolbar, this, "Copy", enabled = true) { copyVelocityPointsSelection(this) }
            buildPopupSeparator(toolbar, this)
            buildPopupAction(toolbar, this, "Delete", enabled = true) { deleteVelocityPointsSelection(this) }
            buildPopupSeparator(toolbar, this)
            buildPopupAction(toolbar, this, "Paste", enabled = hasPaste) { pasteVelocityPoints(this) }
        } else {
            buildPopupAction(toolbar, this, "Cut", enabled = true) { cutSelectedNotes(this) }
            buildPopupSeparator(toolbar, this)
            buildPopupAction(toolbar, this, "Copy", enabled = true) { copySelectedNotes(this) }
            buildPopupSeparator(toolbar, this)
            buildPopupAction(toolbar, this, "Delete", enabled = true) { deleteSelectedNotes(this) }
            buildPopupSeparator(toolbar, this)
            buildPopupAction(toolbar, this, "Paste", enabled = hasPaste) { pasteNotesFromClipboard(this) }
        }

        // Centre the popup above the selection, keeping it inside the content view's top-left edge.
        toolbar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val rootLocation = IntArray(2)
        findViewById<View>(android.R.id.content).getLocationOnScreen(rootLocation)
        val anchorLocation = IntArray(2)
        anchorView.getLocationOnScreen(anchorLocation)
        // Example: with the anchor at screen x 300, a rect centre of 200 and a bar 240 px wide, x
        // is 380. If that falls left of the content view plus 4 dp, the edge value is used.
        val anchorCenterX = anchorLocation[0] + anchorRect.centerX()
        val x = (anchorCenterX - (toolbar.measuredWidth / 2f)).toInt()
            .coerceAtLeast(rootLocation[0] + (4f * density).toInt())
        // The bar sits 12 dp above the top of the selection. When there is no room, y is pinned 4
        // dp below the content view's top, so it may cover the selection.
        val aboveY = anchorLocation[1] + anchorRect.top - toolbar.measuredHeight - (12f * density)
        val y = maxOf(
            rootLocation[1] + (4f * density).toInt(),
            aboveY.toInt()
        )

        // The previous popup is dismissed only after the new bar has been measured, so there is
        // never more than one window.
        dismissSelectionPopup()
        // Created non-focusable, so the editor underneath keeps receiving touches. Clipping is off
        // so the window may extend past the screen edges.
        selectionPopupWindow = PopupWindow(toolbar, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false).apply {
            isClippingEnabled = false
            showAtLocation(findViewById<View>(android.R.id.content), Gravity.NO_GRAVITY, x, y)
        }
    }


    private fun buildPopupAction(layout: LinearLayout, activity: PatternEditorActivity, label: String, enabled: Boolean, action: () -> Unit) {
        // Disabled actions are greyed but still receive clicks; the listener ignores them. An
        // enabled action runs, then closes the popup.
        val view = TextView(activity).apply {
            text = label
            textSize = 20f
            setTextColor(if (enabled) 0xFFFFFFFF.toInt() else 0xFF666666.toInt())
            alpha = if (enabled) 1f else 0.5f
            setOnClickListener {
                if (enabled) {
                    action()
                    activity.dismissSelectionPopup()
                }
            }
        }
        layout.addView(view)
    }

    private fun buildPopupSeparator(layout: LinearLayout, activity: PatternEditorActivity) {
        layout.addView(TextView(activity).apply {
            text = " | "
            textSize = 20f
            setTextColor(0xFFFFFFFF.toInt())
        })
    }

    /**
     * These helpers act on the activity passed in. From the popup that is this same instance, so
     * they reach the same editor views as the toolbar buttons.
     */
    private fun cutVelocityPointsSelection(activity: PatternEditorActivity) {
        activity.velocityEditorView.cutSelectedPoints()
    }

    private fun copyVelocityPointsSelection(activity: PatternEditorActivity) {
        activity.velocityEditorView.copySelectedPoints()
    }

    private fun deleteVelocityPointsSelection(activity: PatternEditorActivity) {
        activity.velocityEditorView.deleteSelectedPoints()
    }

    private fun pasteVelocityPoints(activity: PatternEditorActivity) {
        activity.velocityEditorView.pasteClipboardAtPlayhead(activity.playheadStep.toInt())
    }

    private fun cutSelectedNotes(activity: PatternEditorActivity) {
        activity.pianoRollView.cutSelectedNotes()
    }

    private fun copySelectedNotes(activity: PatternEditorActivity) {
        activity.pianoRollView.copySelectedNotes()
    }

    private fun deleteSelectedNotes(activity: PatternEditorActivity) {
        activity.pianoRollView.deleteSelectedNotes()
    }

    private fun pasteNotesFromClipboard(activity: PatternEditorActivity) {
        activity.pianoRollView.pasteClipboardAtPlayhead()
    }

    private fun renderToolbarState() {
        // Four states in priority order: controller with selection, controller, note selection,
        // normal. Only the controller states show the overlay and resize it.
        if (controllerModeActive && controllerSelectionToolbarVisible) {
            toolbarNormal.visibility = View.GONE
            toolbarSelection.visibility = View.VISIBLE
            toolbarController.visibility = View.GONE
            controllerOverlay.visibility = View.VISIBLE
            syncControllerOverlayGeometry()
        } else if (controllerModeActive) {
            toolbarNormal.visibility = View.GONE
            toolbarSelection.visibility = View.GONE
            toolbarController.visibility = View.VISIBLE
            controllerOverlay.visibility = View.VISIBLE
            syncControllerOverlayGeometry()
        } else if (noteSelectionToolbarVisible) {
            toolbarNormal.visibility = View.GONE
            toolbarSelection.visibility = View.VISIBLE
            toolbarController.visibility = View.GONE
            controllerOverlay.visibility = View.GONE
        } else {
            toolbarNormal.visibility = View.VISIBLE
            toolbarSelection.visibility = View.GONE
            toolbarController.visibility = View.GONE
            controllerOverlay.visibility = View.GONE
        }
        // Paste appears inline only when the matching editor's selection bar is active and it
        // reported clipboard content. Select-all is hidden in controller selection.
        val activeController = controllerModeActive && controllerSelectionToolbarVisible
        val activeNotes = !controllerModeActive && noteSelectionToolbarVisible
        btnSelectionPaste.visibility = if ((activeController && controllerSelectionHasPaste) || (activeNotes && noteSelectionHasPaste)) View.VISIBLE else View.GONE
        btnSelectionSelectAll?.visibility = if (activeController) View.GONE else View.VISIBLE
    }

    private fun startTransport() {
        // Resumes from the current playhead and announces the start in the status line.
        restartTransportFrom(playheadStep, announce = true)
    }

    private fun restartTransportFrom(startStep: Float, announce: Boolean = false) {
        // Stops any earlier run first without touching the UI. The new generation makes stale
        // waits and loops exit.
        AppRuntimeBootstrap.ensureReady(applicationContext)
        stopTransportThread(resetPlayhead = false, updateUi = false)
        val loopSteps = pianoRollView.playbackEndStep.coerceAtLeast(1024)
        // A start outside [0, loopSteps) restarts from 0. Example: with playbackEndStep 800 the
        // loop is 1024, so a start of 1500 begins at 0 and a start of 900 is kept.
        val safeStartStep = if (startStep >= 0f && startStep < loopSteps) startStep.coerceAtLeast(0f) else 0f
        val stepDurationNs = computeStepDurationNs(AppRepository.getBpm())
        transportGeneration++
        transportLoopSteps = loopSteps
        transportStartStep = safeStartStep
        transportStepDurationNs = stepDurationNs
        // Start time, start step and step duration are recorded together, and the playhead
        // runnable projects from these three values.
        transportStartTimeNs = System.nanoTime()
        playheadStep = safeStartStep
        pianoRollView.playheadStep = playheadStep
        pianoRollTimelineHeader.setPlayheadStep(playheadStep)
        // The engine's previous schedule is stopped before the new one starts, so the two never
        // overlap.
        AppAudioEngine.stopScheduledPattern()
        AppAudioEngine.startScheduledPattern(pattern, safeStartStep, loopSteps, stepDurationNs)
        isPlaying = true
        updateTransportUi()
        // Any pending tick is removed before posting, so restarts do not stack extra 16 ms chains.
        handler.removeCallbacks(playheadUiRunnable)
        handler.post(playheadUiRunnable)
        if (announce) {
            tvEditorStatus.text = "Pattern playback started (straight clock)"
        }
    }

    private fun pauseTransport() {
        // Keeps the playhead where it is, so Play resumes from the same step.
        stopTransportThread(resetPlayhead = false, updateUi = true)
        AppAudioEngine.stopScheduledPattern()
        updateTransportUi()
        tvEditorStatus.text = "Pattern playback paused"
    }

    private fun stopTransport() {
        // Unlike pause, the playhead goes back to 0 in the piano roll and ruler.
        stopTransportThread(resetPlayhead = true, updateUi = true)
        AppAudioEngine.stopScheduledPattern()
        updateTransportUi()
    }

    private fun stopTransportThread(resetPlayhead: Boolean, updateUi: Boolean) {
        // isPlaying is cleared first, so the runnable and any loop see the stop before the thread
        // is interrupted.
        isPlaying = false
        transportGeneration++
        val th = transportThread
        transportThread = null
        th?.interrupt()
        // The thread is never joined from itself. Otherwise the wait is capped at 120 ms, and an
        // interrupt during the join is re-asserted on the caller.
        if (th != null && th !== Thread.currentThread()) {
            try {
                th.join(120)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        // With updateUi false, the pending tick stays posted. It returns at once because isPlaying
        // is false, and restartTransportFrom removes it anyway.
        if (updateUi) {
            handler.removeCallbacks(playheadUiRunnable)
        }
        if (resetPlayhead) {
            playheadStep = 0f
            pianoRollView.playheadStep = playheadStep
            pianoRollTimelineHeader.setPlayheadStep(playheadStep)
        }
    }

    private fun runTransportLoop(generation: Int, startStep: Float, loopSteps: Int, stepDurationNs: Long) {
        // Each note-on or note-off is waited for until its deadline, then sent. At each loop end
        // the engine is silenced, and the next pass starts at step 0.
        if (loopSteps <= 0 || stepDurationNs <= 0L) return
        var generation = generation
        var startStep = startStep
        val baseEvents = buildPlaybackEvents(loopSteps)
        val loopDurationNs = loopSteps.toLong() * stepDurationNs
        var beatOriginNs = transportStartTimeNs
        while (shouldKeepTransportRunning(generation)) {
            // The first pass skips events before the start step. Later passes use the full list,
            // because startStep is reset to 0 at the end of each pass.
            val loopEvents = when {
                startStep <= 0f -> baseEvents
                else -> baseEvents.filter { it.step >= startStep }
            }
            for (event in loopEvents) {
                val stepOffset = (event.step.toDouble() - startStep).coerceAtLeast(0.0)
                // Deadlines are measured from beatOriginNs. Example: with startStep 256, an event
                // at step 300 is due 44 step durations after the origin.
                val eventDeadline = beatOriginNs + (stepOffset * stepDurationNs).roundToLong()
                if (!waitUntil(eventDeadline, generation)) return
                dispatchPlaybackEvent(event)
            }
            // The pass ends at the loop end, not at the last event. With a loop of 1024 and a
            // start of 256, that is 768 step durations after the origin.
            val tailSteps = (loopSteps.toDouble() - startStep.toDouble()).coerceAtLeast(0.0)
            val loopEndNs = beatOriginNs + (tailSteps * stepDurationNs.toDouble()).roundToLong()
            if (!waitUntil(loopEndNs, generation)) return
            // panic runs between passes, so notes still sounding at the loop end do not carry into
            // the next pass.
            AppAudioEngine.panic()
            // Next pass starts at step 0, so the origin moves by the part of the loop just played.
            beatOriginNs += loopDurationNs - (startStep.toDouble() * stepDurationNs.toDouble()).roundToLong()
            // The tempo is checked once per pass. A change hands over to a main-thread restart at
            // the current playhead, and this loop ends.
            val freshStepDurationNs = computeStepDurationNs(AppRepository.getBpm())
            if (freshStepDurationNs != transportStepDurationNs) {
                // Tempo changed: restart the transport on the main thread with the new timing.
                handler.post {
                    if (isPlaying) {
                        restartTransportFrom(playheadStep, announce = false)
                    }
                }
                return
            }
            generation = transportGeneration
            startStep = 0f
        }
    }

    /**
     * Turns each note into a note-on and, when in range, a note-off. Positions are in whole steps
     * within one loop.
     */
    private fun buildPlaybackEvents(loopSteps: Int): List<PlaybackEvent> {
        val events = mutableListOf<PlaybackEvent>()
        for (note in pattern.notes) {
            // A note-on is clamped into the loop. A note starting at or past the loop end sounds
            // at the last step instead of being dropped.
            val startStep = note.startStep.coerceIn(0, loopSteps - 1)
            events += PlaybackEvent(startStep, note.id, note.pitch, note.velocity, true)
            val endStep = note.startStep + note.lengthSteps
            // A note-off is added only when the note ends in 1..loopSteps. A note running past the
            // loop end gets none, and the panic at the loop end silences it.
            if (endStep in 1..loopSteps) {
                events += PlaybackEvent(endStep, note.id, note.pitch, note.velocity, false)
            }
        }
        // At equal steps, note-offs come before note-ons. Example: a note ending at 16 and another
        // of the same pitch starting at 16 are released first, then retriggered. Pitch and id make
        // the order stable.
        return events.sortedWith(compareBy<PlaybackEvent>({ it.step }, { if (it.isNoteOn) 1 else 0 }, { it.pitch }, { it.noteId }))
    }

    private fun dispatchPlaybackEvent(event: PlaybackEvent) {
        // The note is looked up by id when the event is sent. A note deleted since the list was
        // built plays no note-on, but its note-off is still sent.
        val note = pattern.notes.firstOrNull { it.id == event.noteId }
        val token = playbackToken(event.noteId)
        if (event.isNoteOn) {
            if (note != null) triggerNoteOn(note, token)
        } else {
            for (spec in currentPlaybackSpecs()) {
                AppAudioEngine.noteOff("$token:${spec.channelId}")
            }
        }
    }


    /**
     * A note is sent once per playback spec of the selected channel, each under its own token. A
     * layer therefore sounds all its members.
     */
    private fun triggerNoteOn(note: MidiNoteData, token: String = playbackToken(note.id)) {
        val specs = currentPlaybackSpecs()
        // With no specs, nothing plays. The status is changed only when a layer is selected.
        if (specs.isEmpty()) {
            if (isLayerSelected()) {
                tvEditorStatus.text = UiText.get(this, "no_available_instrument_channels", "No available instrument channels to add")
            }
            return
        }
        specs.forEach { spec ->
            AppAudioEngine.noteOn(
                channelToken = "$token:${spec.channelId}",
                note = note.pitch,
                velocity = note.velocity,
                program = spec.selectedProgram,
                pan = spec.patchSettings.pan,
                level = spec.patchSettings.level,
                soundfontPath = spec.resolvedSoundfontPath,
                bank = spec.selectedBank,
                patchSettings = spec.patchSettings
            )
        }
    }

    private fun playbackToken(noteId: String): String {
        // The token combines pattern id, selected channel (or "main") and note id. The channel id
        // is appended per spec, so note-on and note-off reach the same voice.
        return "pattern:${pattern.id}:${pattern.selectedChannelId ?: "main"}:$noteId"
    }

    // Nanoseconds per transport tick, with 256 ticks per beat.
    private fun computeStepDurationNs(bpm: Int): Long {
        // BPM is clamped to 20..400 before dividing, and the result is kept at least 1 ns.
        // Example: 120 BPM gives 60e9 / 120 = 5e8 ns per beat, then divided by the steps per beat.
        val safeBpm = bpm.coerceIn(20, 400)
        return (60_000_000_000.0 / safeBpm / Timing.STEPS_PER_BEAT).roundToLong().coerceAtLeast(1L)
    }

    private fun shouldKeepTransportRunning(generation: Int): Boolean {
        // Three stop conditions: paused or stopped, a newer generation started, or the thread was
        // interrupted.
        return isPlaying && transportGeneration == generation && !Thread.currentThread().isInterrupted
    }

    // Sleeps coarsely while far from the target, then parks for the remainder.
    private fun waitUntil(targetTimeNs: Long, generation: Int): Boolean {
        // Example: 5.4 ms remaining sleeps 4 ms, then with about 1.4 ms left it parks for the
        // rest. Returns true on reaching the deadline, false when stopped or interrupted.
        while (shouldKeepTransportRunning(generation)) {
            val remainingNs = targetTimeNs - System.nanoTime()
            if (remainingNs <= 0L) {
                return true
            }
            try {
                if (remainingNs > 2_000_000L) {
                    Thread.sleep(remainingNs / 1_000_000L - 1L)
                } else {
                    LockSupport.parkNanos(remainingNs)
                }
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                return false
            }
        }
        return false
    }

    private fun showBpmInputDialog() {
        val context = this
        val input = EditText(context).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(AppRepository.getBpm().toString())
        }

        AlertDialog.Builder(context)
            .setTitle(UiText.get(context, "set_bpm", "Set BPM"))
            .setView(input)
            .setPositiveButton(UiText.get(context, "ok", "OK")) { _, _ ->
                val newBpm = input.text.toString().trim().toIntOrNull()
                if (newBpm == null) {
                    Toast.makeText(this, "Invalid BPM", Toast.LENGTH_SHORT).show()
                } else {
                    val clampedBpm = newBpm.coerceIn(20, 400)
                    AppRepository.setBpm(clampedBpm)
                    updateBpmText()
                    updatePatternSnapButton()
                    // A running transport is restarted at the playhead so the engine and runnable
                    // use the new step duration.
                    if (isPlaying) {
                        restartTransportFrom(playheadStep, false)
                    }
                    tvEditorStatus.text = "BPM set to $clampedBpm"
                }
            }
            .setNegativeButton(UiText.get(context, "cancel", "Cancel"), null)
            .show()
    }

    private fun showSoundfontPickerDialog() {
        // For layers, the instrument picker is replaced by the layer editor.
        if (isLayerSelected()) {
            openLayerEditor()
            return
        }
        // The bundled default soundfont comes first with a null id, followed by every soundfont in
        // the repository. A null id is how the rest of this code recognises the default.
        val choices = buildList {
            add(
                SoundfontChoice(
                    id = null,
                    displayName = AppRepository.getBundledDefaultSoundfontName()
                )
            )
            addAll(
                AppRepository.getSoundfontsCopy().map { sf ->
                    SoundfontChoice(
                        id = sf.id,
                        displayName = sf.displayName,
                        uriString = sf.uriString,
                        localPath = sf.localPath
                    )
                }
            )
        }
        val context = this
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_soundfont_picker, null)
        val tvPickerStatus = dialogView.findViewById<TextView>(R.id.tvPickerStatus)
        val listSoundfonts = dialogView.findViewById<ListView>(R.id.listSoundfonts)
        val listBanks = dialogView.findViewById<ListView>(R.id.listBanks)
        val listPresets = dialogView.findViewById<ListView>(R.id.listPresets)
        val soundFontAdapter = ArrayAdapter<String>(context, R.layout.dialog_soundfont_picker_item, mutableListOf())
        val bankAdapter = ArrayAdapter<String>(context, R.layout.dialog_soundfont_picker_item, mutableListOf())
        val presetAdapter = ArrayAdapter<String>(context, R.layout.dialog_soundfont_picker_item, mutableListOf())

        listSoundfonts.adapter = soundFontAdapter
        listBanks.adapter = bankAdapter
        listPresets.adapter = presetAdapter
        listSoundfonts.choiceMode = ListView.CHOICE_MODE_SINGLE
        listBanks.choiceMode = ListView.CHOICE_MODE_SINGLE
        listPresets.choiceMode = ListView.CHOICE_MODE_SINGLE

        soundFontAdapter.clear()
        soundFontAdapter.addAll(choices.map { it.displayName })
        soundFontAdapter.notifyDataSetChanged()

        // The row matching the pattern's soundfont is pre-selected, or the first row if none
        // matches. That includes the bundled default when the pattern's id is null.
        var initialChoiceIndex = choices.indexOfFirst { it.id == pattern.selectedSoundfontId }
        if (initialChoiceIndex < 0) {
            initialChoiceIndex = 0
        }

        // Local state shared by the nested functions and list listeners below. It lives only as
        // long as this dialog.
        var selectedSoundfont = choices[initialChoiceIndex]
        var allPresets: List<InstrumentCatalog.Preset> = emptyList()
        var bankList: List<Int> = emptyList()
        var bankPresets: List<InstrumentCatalog.Preset> = emptyList()
        var selectedBank: Int = pattern.selectedBank
        var selectedPreset: InstrumentCatalog.Preset? = null
        var loadRequestId = 0
        var pickerDialog: AlertDialog? = null

        // Rebuilds the preset list for selectedBank. The preset with targetProgram is checked, or
        // the first one if it is absent or null. An empty bank clears the selection.
        fun refreshPresetAdapter(targetProgram: Int?) {
            bankPresets = InstrumentCatalog.getPresetsForBank(selectedBank, allPresets)
            presetAdapter.clear()
            presetAdapter.addAll(bankPresets.map { InstrumentCatalog.formatPresetLabel(it) })
            presetAdapter.notifyDataSetChanged()
            val selectedIndex = when {
                bankPresets.isEmpty() -> -1
                targetProgram == null -> 0
                else -> bankPresets.indexOfFirst { it.program == targetProgram }.takeIf { it >= 0 } ?: 0
            }
            if (selectedIndex >= 0) {
                listPresets.setItemChecked(selectedIndex, true)
                selectedPreset = bankPresets[selectedIndex]
            } else {
                listPresets.clearChoices()
                selectedPreset = null
            }
        }

        fun renderLoadedPresets(
            result: PresetLoadResult,
            targetBank: Int?,
            targetProgram: Int?
        ) {
            // An empty load result falls back to the built-in presets, and a preset set with no
            // banks falls back to bank 0, so the lists are never empty.
            allPresets = if (result.presets.isNotEmpty()) {
                result.presets
            } else {
                InstrumentCatalog.defaultPresets
            }
            val availableBanks = InstrumentCatalog.availableBanks(allPresets)
            bankList = availableBanks.ifEmpty { listOf(0) }
            // The bank is chosen in this order: the requested bank if present, then the pattern's
            // bank when the pattern's own soundfont is showing, then the first bank.
            selectedBank = when {
                targetBank != null && bankList.contains(targetBank) -> targetBank
                selectedSoundfont.id == pattern.selectedSoundfontId && bankList.contains(pattern.selectedBank) -> pattern.selectedBank
                else -> bankList.first()
            }

            bankAdapter.clear()
            // Bank 128 is labelled as drums; other banks show only their number.
            bankAdapter.addAll(bankList.map { bank -> if (bank == 128) "128 (Drums)" else bank.toString() })
            bankAdapter.notifyDataSetChanged()
            val bankIndex = bankList.indexOf(selectedBank)
            listBanks.setItemChecked(if (bankIndex >= 0) bankIndex else 0, true)
            refreshPresetAdapter(targetProgram)
            tvPickerStatus.text = result.statusMessage
        }

        fun loadPresetsForSource(choice: SoundfontChoice, targetBank: Int?, targetProgram: Int?) {
            // The old lists and choices are cleared at once, so stale banks and presets from the
            // previous soundfont cannot be picked while loading.
            selectedSoundfont = choice
            allPresets = emptyList()
            bankList = emptyList()
            bankPresets = emptyList()
            selectedPreset = null
            bankAdapter.clear()
            presetAdapter.clear()
            bankAdapter.notifyDataSetChanged()
            presetAdapter.notifyDataSetChanged()
            listBanks.clearChoices()
            listPresets.clearChoices()
            tvPickerStatus.text = UiText.get(this, "loading_preset_list", "Loading preset list...")

            // Only the latest request may render, and only while the dialog is still showing.
            loadRequestId += 1
            val requestId = loadRequestId
            // Loading runs on a new thread and renders on the UI thread. A result is dropped if
            // the dialog has closed or a newer request started, so a fast double-tap shows only
            // the last soundfont.
            Thread {
                val result = resolvePresetsForSource(choice)
                runOnUiThread {
                    if (pickerDialog?.isShowing != true || requestId != loadRequestId) {
                        return@runOnUiThread
                    }
                    renderLoadedPresets(result, targetBank, targetProgram)
                }
            }.start()
        }

        listSoundfonts.setOnItemClickListener { _, _, position, _ ->
            val choice = choices.getOrNull(position) ?: return@setOnItemClickListener
            loadPresetsForSource(choice, null, null)
        }

        listBanks.setOnItemClickListener { _, _, position, _ ->
            selectedBank = bankList.getOrNull(position) ?: return@setOnItemClickListener
            refreshPresetAdapter(null)
        }

        listPresets.setOnItemClickListener { _, _, position, _ ->
            selectedPreset = bankPresets.getOrNull(position)
        }

        val isDarkUi = ThemeManager.resolveEffectiveThemeMode(context) == ThemeManager.ThemeMode.DARK
        val dialogBuilder = AlertDialog.Builder(
            context,
            if (isDarkUi) {
                androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert
            } else {
                androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert
            }
        )

        // OK is created with a null listener and receives its real listener in onShow. That
        // listener dismisses the dialog only after applying the choice.
        pickerDialog = dialogBuilder
            .setTitle(
                "${UiText.get(context, "soundfont", "SoundFont")} / ${UiText.get(context, "bank", "Bank")} / ${UiText.get(context, "preset", "Preset")}"
            )
            .setView(dialogView)
            .setPositiveButton(UiText.get(context, "ok", "OK"), null)
            .setNegativeButton(UiText.get(context, "cancel", "Cancel"), null)
            .create()

        // The themed adapter, the dividers and the first preset load are set up here. The load
        // must start after the dialog is showing, or its result would be dropped by the isShowing
        // check.
        pickerDialog?.setOnShowListener {
            val dialog = pickerDialog ?: return@setOnShowListener
            val okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            val popupText = if (isDarkUi) {
                0xFFE8EDF2.toInt()
            } else {
                0xFF18212A.toInt()
            }
            val popupMeta = if (isDarkUi) {
                0xFF91A1B0.toInt()
            } else {
                0xFF5E6B7A.toInt()
            }
            val popupDivider = if (isDarkUi) {
                0xFF37434E.toInt()
            } else {
                0xFFD6DFE8.toInt()
            }
            dialog.findViewById<TextView>(android.R.id.title)?.setTextColor(popupText)
            dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(popupText)
            listOf(
                okButton,
                cancelButton
            ).forEach { button ->
                button?.let {
                    it.background = null
                    it.isAllCaps = false
                    it.setTextColor(if (isDarkUi) 0xFF9BD4FF.toInt() else 0xFF2B6CB0.toInt())
                    it.setPadding(22, 16, 22, 16)
                }
            }
            tvPickerStatus.setTextColor(popupMeta)
            val selectedRowColor = if (isDarkUi) 0xFF2A3440.toInt() else 0xFFDCE7F3.toInt()
            // The themed adapter highlights the checked row by asking the parent ListView, so a
            // new click changes the highlight only on the next redraw.
            val textListAdapter = object : ArrayAdapter<String>(this, R.layout.dialog_soundfont_picker_item, mutableListOf<String>()) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val view = super.getView(position, convertView, parent)
                    view.minimumHeight = 76
                    (view as? TextView)?.apply {
                        setTextColor(popupText)
                        setPadding(14, 10, 14, 10)
                    }
                    val listView = parent as? ListView
                    val isChecked = listView?.isItemChecked(position) == true
                    view.setBackgroundColor(if (isChecked) selectedRowColor else android.graphics.Color.TRANSPARENT)
                    view.alpha = 1f
                    return view
                }
            }
            textListAdapter.addAll(choices.map { it.displayName })
            textListAdapter.notifyDataSetChanged()
            // Replaces the plain adapter set earlier. The same choice labels, in the same order,
            // are shown with themed rows.
            listSoundfonts.adapter = textListAdapter
            listSoundfonts.setItemChecked(initialChoiceIndex, true)
            textListAdapter.notifyDataSetChanged()
            listSoundfonts.divider = android.graphics.drawable.ColorDrawable(popupDivider)
            listBanks.divider = android.graphics.drawable.ColorDrawable(popupDivider)
            listPresets.divider = android.graphics.drawable.ColorDrawable(popupDivider)
            listSoundfonts.dividerHeight = 1
            listBanks.dividerHeight = 1
            listPresets.dividerHeight = 1
            // The first load targets the pattern's stored bank and program, so the current
            // instrument is pre-selected.
            loadPresetsForSource(
                choice = selectedSoundfont,
                targetBank = pattern.selectedBank,
                targetProgram = pattern.selectedProgram
            )

            okButton?.setOnClickListener {
                // The soundfont is applied first, then the preset if one was selected. A soundfont
                // without a preset keeps the pattern's previous bank and program.
                val matchingChoice = choices.firstOrNull { it.id == selectedSoundfont.id } ?: selectedSoundfont

                onSoundfontPicked(matchingChoice)
                selectedPreset?.let { preset ->
                    onPresetPicked(preset.program, selectedBank)
                }

                dialog.dismiss()
            }
        }

        pickerDialog?.show()
    }

    private fun onSoundfontPicked(choice: SoundfontChoice) {
        // The id and display name are written to the shared pattern, then committed to the
        // selected channel.
        pattern.selectedSoundfontId = choice.id
        pattern.selectedSoundfontName = choice.displayName
        AppRepository.commitPatternEditorStateToSelectedChannel(pattern)
        updateInstrumentSummary()
    }

    /**
     * The preset name is taken from the list the picker showed for the pattern's soundfont, which
     * resolvePresetsForSource left in the repository's caches.
     */
    private fun onPresetPicked(program: Int, bank: Int) {
        // The presets are taken from this soundfont's cache. For the bundled default (null id) the
        // bundled list is used, and the built-in list when neither is available.
        val presets = pattern.selectedSoundfontId?.let { AppRepository.getCachedSoundfontPresets(it) }
            ?: AppRepository.getBundledDefaultPresets()?.takeIf { pattern.selectedSoundfontId == null }
            ?: InstrumentCatalog.defaultPresets
        // The preset is resolved against that list. The pattern stores the preset's own program
        // and name together with the bank passed in.
        val preset = InstrumentCatalog.findPresetByProgram(program, bank, presets)
        pattern.selectedBank = bank
        pattern.selectedPresetName = preset.name
        pattern.selectedProgram = preset.program
        AppRepository.commitPatternEditorStateToSelectedChannel(pattern)
        updateInstrumentSummary()
        tvEditorStatus.text = "Pattern instrument: ${pattern.selectedSoundfontName} / Bank $bank / ${InstrumentCatalog.formatPresetLabel(preset)}"
        // Sound is silenced first, then pitch 60 is previewed at velocity 100 with the new
        // program, bank and soundfont path.
        AppAudioEngine.panic()
        AppAudioEngine.previewNote(60, 100, preset.program, pattern.patchSettings.pan, pattern.patchSettings.level, 320L, AppRepository.getResolvedSoundfontPath(pattern.selectedSoundfontId), bank, pattern.patchSettings)
    }

    /**
     * Runs on the picker's background thread. Every read failure is caught and falls through to
     * the next source, so a result is always returned.
     */
    private fun resolvePresetsForSource(soundfont: SoundfontChoice): PresetLoadResult {
        fun buildResult(presets: List<InstrumentCatalog.Preset>, status: String): PresetLoadResult =
            PresetLoadResult(presets, status)

        // Bundled default: the cached bundled presets first, then a read of the bundled file
        // (cached on success), then the built-in list.
        if (soundfont.id == null) {
            val bundledPresets = AppRepository.getBundledDefaultPresets()
            if (!bundledPresets.isNullOrEmpty()) {
                return buildResult(
                    bundledPresets,
                    "使用默认 Soundfont：${bundledPresets.size} 个预设，${InstrumentCatalog.availableBanks(bundledPresets).size} 个 bank"
                )
            }

            val bundledPath = AppRepository.getBundledDefaultSoundfontPath()
            if (!bundledPath.isNullOrBlank()) {
                try {
                    val fallbackPresets = SoundfontMetadataReader.readPresets(File(bundledPath))
                    if (fallbackPresets.isNotEmpty()) {
                        AppRepository.setBundledDefaultPresets(fallbackPresets)
                        return buildResult(
                            fallbackPresets,
                            "使用默认 Soundfont：${fallbackPresets.size} 个预设，${InstrumentCatalog.availableBanks(fallbackPresets).size} 个 bank"
                        )
                    }
                } catch (_: Exception) {
                }
            }

            return buildResult(
                InstrumentCatalog.defaultPresets,
                "默认 Soundfont 未读到真实预设，已回退到内置列表"
            )
        }

        // User soundfont: the local file first, then the cache, then the content URI, then the
        // built-in list. Successful file and URI reads are cached under the soundfont id.
        val repoSf = AppRepository.getSoundfontById(soundfont.id)
        // The repository's current local path takes precedence over the one captured when the
        // dialog's choices were built.
        val localPath: String? = repoSf?.localPath ?: soundfont.localPath
        val uriString: String? = soundfont.uriString

        // Read from the local file first.
        if (!localPath.isNullOrBlank()) {
            try {
                val presets = SoundfontMetadataReader.readPresets(File(localPath))
                if (presets.isNotEmpty()) {
                    AppRepository.putCachedSoundfontPresets(soundfont.id, presets)
                    return buildResult(
                        presets,
                        "${soundfont.displayName}：${presets.size} 个预设，${InstrumentCatalog.availableBanks(presets).size} 个 bank"
                    )
                }
            } catch (_: Exception) {
            }
        }

        // If the local file is missing or empty, fall back to the cache.
        val cachedPresets = AppRepository.getCachedSoundfontPresets(soundfont.id)
        if (!cachedPresets.isNullOrEmpty()) {
            return buildResult(
                cachedPresets,
                "已载入缓存：${cachedPresets.size} 个预设，${InstrumentCatalog.availableBanks(cachedPresets).size} 个 bank"
            )
        }

        // If both fail, try reading through the URI (last resort).
        if (!uriString.isNullOrBlank()) {
            try {
                val presets = SoundfontMetadataReader.readPresets(this, Uri.parse(uriString))
                if (presets.isNotEmpty()) {
                    AppRepository.putCachedSoundfontPresets(soundfont.id, presets)
                    return buildResult(
                        presets,
                        "${soundfont.displayName}：${presets.size} 个预设，${InstrumentCatalog.availableBanks(presets).size} 个 bank"
                    )
                }
            } catch (_: Exception) {
            }
        }

        return buildResult(
            InstrumentCatalog.defaultPresets,
            "${soundfont.displayName} 未读到可用预设，已回退到默认列表"
        )
    }

    private fun updateTransportUi() {
        btnPlayPause.text = if (isPlaying) {
            UiText.get(this, "pause", "Pause")
        } else {
            UiText.get(this, "play", "Play")
        }
    }

    private fun updateBpmText() {
        tvBpm.text = "${UiText.get(this, "bpm", "BPM")}: ${AppRepository.getBpm()}"
    }

    private fun updateLengthText() {
        tvLength.text = "${UiText.get(this, "length", "Len")}: ${currentLength}"
    }

    private fun currentSelectedChannel(): PatternChannelData? {
        // Null when the pattern has no selected channel. Callers treat that as "no channels".
        return AppRepository.getSelectedChannel(pattern)
    }

    private fun isLayerSelected(): Boolean = currentSelectedChannel()?.isLayer() == true

    private fun currentPlaybackSpecs(): List<AppRepository.PlaybackChannelSpec> {
        // No selected channel means no specs, so preview and note-on do nothing.
        val selectedChannelId = currentSelectedChannel()?.id ?: return emptyList()
        return AppRepository.computePlaybackSpecsForChannel(pattern, selectedChannelId)
    }

    private fun previewNoteForSelectedChannel(note: MidiNoteData) {
        // Previews sound once per playback spec, so a layer previews all its members together.
        val specs = currentPlaybackSpecs()
        if (specs.isEmpty()) {
            if (isLayerSelected()) {
                tvEditorStatus.text = UiText.get(this, "no_available_instrument_channels", "No available instrument channels to add")
            }
            return
        }
        specs.forEach { spec ->
            AppAudioEngine.previewNote(note.pitch, note.velocity, spec.selectedProgram, spec.patchSettings.pan, spec.patchSettings.level, bankMSB = spec.selectedBank, soundfontPath = spec.resolvedSoundfontPath, patchSettings = spec.patchSettings)
        }
    }

    private fun openLayerEditor() {
        // The selected id is read before the commit and may be null if no channel is selected.
        val selected = currentSelectedChannel()
        // The layer editor reloads the pattern from its channel, so edits are committed first.
        AppRepository.commitPatternEditorStateToSelectedChannel(pattern)
        startActivity(
            Intent(this, LayerEditorActivity::class.java)
                .putExtra("pattern_id", pattern.id)
                .putExtra("layer_channel_id", selected?.id)
        )
    }

    fun openChannelDrawer() {
        // Rows are rebuilt before the drawer is shown, so they reflect channels changed elsewhere.
        renderChannelDrawer()
        channelDrawerOverlay.visibility = View.VISIBLE
    }

    fun closeChannelDrawer() {
        channelDrawerOverlay.visibility = View.GONE
    }


    /**
     * Pushes the current pattern object into every view and updates the channel UI. It is called
     * after channel edits, imports and on every resume. A message replaces the status only when
     * one is given.
     */
    internal fun refreshPatternEditorAfterChannelChange(statusMessage: String? = null) {
        currentLength = pattern.lastNoteLengthSteps.coerceIn(32, 1024)
        pianoRollView.setPattern(pattern)
        pianoRollView.setSnapMode(SnapResolution.fromName(pattern.patternSnapMode))
        pianoRollView.setNoteLengthSteps(currentLength)
        pianoRollView.invalidate()
        velocityEditorView.setPattern(pattern)
        velocityEditorView.setController(currentControllerId)
        updateLengthText()
        updateInstrumentSummary()
        updateChannelButtons()
        renderChannelDrawer()
        syncVelocityEditor()
        syncVelocityEditorGeometry()
        syncFixedPianoRollChromeGeometry()
        statusMessage?.let { tvEditorStatus.text = it }
    }

    private fun updateChannelButtons() {
        // Both buttons relabel for layers, matching the layer-editor routing in onInstrumentClick
        // and onEditPatchClick.
        if (isLayerSelected()) {
            btnInstrument.text = UiText.get(this, "layer", "Layer")
            btnEditPatch.text = UiText.get(this, "edit_layer", "Edit Layer")
        } else {
            btnInstrument.text = UiText.get(this, "instrument", "Instrument")
            btnEditPatch.text = UiText.get(this, "edit_patch", "Edit Patch")
        }
    }

    private fun showAddChannelDialog() {
        // Labels and actions are filled in parallel, so "which" from the dialog indexes the action
        // list. Paste is first only when the clipboard has a channel, which shifts the other
        // entries.
        val labels = mutableListOf<CharSequence>()
        val actions = mutableListOf<() -> Unit>()

        if (AppRepository.hasChannelClipboard()) {
            labels += UiText.get(this, "paste_channel", "Paste...")
            actions += {
                AppRepository.pasteChannelIntoPattern(pattern)?.let {
                    refreshPatternEditorAfterChannelChange(UiText.format(this, "channel_pasted", it.name))
                }
            }
        }

        labels += UiText.get(this, "add_instrument", "Add Instrument")
        actions += {
            val channel = AppRepository.createInstrumentChannel(pattern)
            refreshPatternEditorAfterChannelChange(UiText.format(this, "channel_added", channel.name))
        }

        labels += UiText.get(this, "add_layer", "Add Layer")
        actions += {
            val layer = AppRepository.createLayerChannel(pattern)
            refreshPatternEditorAfterChannelChange(UiText.format(this, "channel_added", layer.name))
        }

        AlertDialog.Builder(this)
            .setTitle(UiText.get(this, "add_channel", "Add Channel"))
            .setItems(labels.toTypedArray()) { _, which ->
                actions.getOrNull(which)?.invoke()
            }
            .setNegativeButton(UiText.get(this, "cancel", "Cancel"), null)
            .show()
    }

    internal fun renderChannelDrawer() {
        // All rows are recreated each time. Each row's gesture listener receives its index at
        // build time, so reordering needs another render.
        channelDrawerContent.removeAllViews()
        tvChannelDrawerTitle.text = UiText.get(this, "channel", "Channel")
        tvChannelDrawerHint.text = UiText.get(
            this,
            "channel_drawer_hint",
            "Tap to switch. Long press to open menu. Long press and drag to reorder."
        )
        val channels = AppRepository.getChannelsForUi(pattern)
        val selectedChannelId = pattern.selectedChannelId
        channels.forEachIndexed { index, channel ->
            val row = buildChannelDrawerRow(channel, channel.id == selectedChannelId, channels)
            row.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = 8
            }
            attachChannelRowGesture(row, channel.id, index)
            channelDrawerContent.addView(row)
        }
    }

    private fun buildChannelDrawerRow(
        channel: PatternChannelData,
        isSelected: Boolean,
        channels: List<PatternChannelData>
    ): LinearLayout {
        // Selected rows use a light blue background. The second line lists layer members or the
        // soundfont, bank and preset.
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(14, 14, 14, 14)
            elevation = 0f
            background = GradientDrawable().apply {
                cornerRadius = 18f
                setColor(if (isSelected) Color.parseColor("#D9E7FF") else Color.WHITE)
            }
            addView(TextView(this@PatternEditorActivity).apply {
                text = channel.name
                textSize = 16f
                setTextColor(Color.BLACK)
            })
            addView(TextView(this@PatternEditorActivity).apply {
                text = if (channel.isLayer()) {
                    // Members whose channel no longer exists are left out. A layer with no
                    // remaining members shows the "no channels" text.
                    channel.layerMembers.mapNotNull { member ->
                        channels.firstOrNull { it.id == member.channelId }?.let { memberChannel ->
                            UiText.format(
                                this@PatternEditorActivity,
                                "layer_member_inline_mix",
                                memberChannel.name,
                                member.mixLevel
                            )
                        }
                    }.ifEmpty { listOf(UiText.get(this@PatternEditorActivity, "no_channels", "No channels")) }.joinToString(", ")
                } else {
                    "${channel.selectedSoundfontName} / ${channel.selectedBank} / ${channel.selectedPresetName}"
                }
                textSize = 13f
                setTextColor(Color.parseColor("#444444"))
            })
        }
    }

    private fun attachChannelRowGesture(row: View, channelId: String, initialIndex: Int) {
        row.setOnTouchListener(
            ChannelRowGestureListener(
                initialIndex = initialIndex,
                activity = this,
                channelId = channelId
            )
        )
    }

    /**
     * The dragged row's midpoint, including its drag translation, is compared with the midpoints
     * of the other rows. Moving down adds 18% of its height, so it swaps a little earlier.
     */
    internal fun computeChannelTargetIndex(draggedView: View, dragDeltaY: Float): Int {
        val childCount = channelDrawerContent.childCount
        if (childCount <= 1) return 0
        val movingPivotY = draggedView.top + draggedView.translationY + (draggedView.height / 2f) +
            if (dragDeltaY > 0f) draggedView.height * 0.18f else 0f
        var targetIndex = 0
        for (index in 0 until childCount) {
            val child = channelDrawerContent.getChildAt(index)
            if (child === draggedView) continue
            val childMid = child.top + (child.height / 2f)
            // Example: rows 100 px tall with tops 0, 108 and 216. Row 0 dragged down 120 px has a
            // pivot of 120 + 50 + 18 = 188. It passes only the midpoint at 158, not 266, so the
            // target is index 1.
            if (movingPivotY > childMid) {
                targetIndex += 1
            }
        }
        return targetIndex.coerceIn(0, childCount - 1)
    }

    internal fun animateChannelDrawerReorder(draggedView: View, draggedIndex: Int, targetIndex: Int) {
        if (draggedIndex == -1) return
        // Neighbours shift by one row height plus the bottom margin, 8 px as set in
        // renderChannelDrawer. An unknown dragged index (-1) does nothing.
        val moveDistance = draggedView.height + ((draggedView.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0)
        val childCount = channelDrawerContent.childCount
        for (index in 0 until childCount) {
            val child = channelDrawerContent.getChildAt(index)
            if (child === draggedView) continue
            val translation = when {
                // Example: dragging index 0 to 2 moves rows 1 and 2 up one slot; dragging 2 to 0
                // moves rows 0 and 1 down. All other rows return to 0.
                targetIndex > draggedIndex && index in (draggedIndex + 1)..targetIndex -> -moveDistance.toFloat()
                targetIndex < draggedIndex && index in targetIndex until draggedIndex -> moveDistance.toFloat()
                else -> 0f
            }
            child.animate().cancel()
            child.animate().translationY(translation).setDuration(120L).start()
        }
    }

    internal fun clearChannelDrawerAnimations(activeView: View? = null) {
        // Every row's translation, scale and elevation are reset. The active view is reset again
        // in case it is no longer a child of the drawer.
        for (index in 0 until channelDrawerContent.childCount) {
            val child = channelDrawerContent.getChildAt(index)
            child.animate().cancel()
            child.animate().translationY(0f).scaleX(1f).scaleY(1f).setDuration(120L).start()
            child.elevation = 0f
        }
        activeView?.let {
            it.animate().cancel()
            it.animate().translationY(0f).scaleX(1f).scaleY(1f).setDuration(120L).start()
        }
    }

    internal fun showChannelActionDialog(channelId: String) {
        // Item positions are fixed: 0 copies to the channel clipboard, 1 renames, 2 asks to
        // confirm deletion. An unknown id shows nothing.
        val channel = pattern.channels.firstOrNull { it.id == channelId } ?: return
        val items = arrayOf(
            UiText.get(this, "copy", "Copy"),
            UiText.get(this, "rename", "Rename"),
            UiText.get(this, "delete", "Delete")
        )
        AlertDialog.Builder(this)
            .setTitle(channel.name)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> {
                        AppRepository.copyChannelToClipboard(pattern, channelId)
                        tvEditorStatus.text = UiText.get(this, "channel_copied", "Channel copied")
                    }
                    1 -> showRenameChannelDialog(channelId)
                    2 -> confirmDeleteChannel(channelId)
                }
            }
            .setNegativeButton(UiText.get(this, "cancel", "Cancel"), null)
            .show()
    }


    private fun showRenameChannelDialog(channelId: String) {
        val channel = pattern.channels.firstOrNull { it.id == channelId } ?: return
        val input = EditText(this).apply {
            setText(channel.name)
        }

        AlertDialog.Builder(this)
            .setTitle(UiText.get(this, "channel_rename", "Rename Channel"))
            .setView(input)
            .setPositiveButton(UiText.get(this, "ok", "OK")) { _, _ ->
                val newName = input.text.toString().trim().ifEmpty { channel.name }
                AppRepository.renameChannel(pattern, channelId, newName)
                refreshPatternEditorAfterChannelChange(UiText.get(this, "status_channel_renamed", "Channel renamed"))
            }
            .setNegativeButton(UiText.get(this, "cancel", "Cancel"), null)
            .show()
    }

    private fun confirmDeleteChannel(channelId: String) {
        val channel = pattern.channels.firstOrNull { it.id == channelId } ?: return
        AlertDialog.Builder(this)
            .setTitle(UiText.get(this, "channel_delete", "Delete Channel"))
            .setMessage(UiText.format(this, "delete_channel_message", channel.name))
            .setPositiveButton(UiText.get(this, "delete", "Delete")) { _, _ ->
                val removed = AppRepository.deleteChannel(pattern, channelId)
                if (removed) {
                    refreshPatternEditorAfterChannelChange(UiText.format(this, "channel_deleted", channel.name))
                } else {
                    Toast.makeText(
                        this,
                        UiText.get(this, "at_least_one_channel", "At least one channel must remain"),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
            .setNegativeButton(UiText.get(this, "cancel", "Cancel"), null)
            .show()
    }

    private fun updateInstrumentSummary() {
        val ps = pattern.patchSettings
        // Level and pan come from the pattern's patch settings, whichever channel is selected.
        val channel = currentSelectedChannel()
        if (channel == null) {
            tvInstrumentSummary.text = UiText.get(this, "no_channels", "No channels")
            return
        }

        if (channel.isLayer()) {
            // A layer's summary lists its existing members with their mix levels. Members whose
            // channel was deleted are skipped.
            val memberSummary = channel.layerMembers.mapNotNull { member ->
                val memberChannel = pattern.channels.firstOrNull { it.id == member.channelId } ?: return@mapNotNull null
                UiText.format(this, "layer_member_inline_mix", memberChannel.name, member.mixLevel)
            }.ifEmpty { listOf(UiText.get(this, "no_channels", "No channels")) }
            tvInstrumentSummary.text = UiText.format(
                this,
                "channel_summary_layer",
                channel.name,
                memberSummary.joinToString(", "),
                ps.level,
                ps.pan,
            )
            return
        }

        // The instrument label is built from the pattern's own bank, program and preset name,
        // which the picker writes before committing.
        val label = InstrumentCatalog.formatPresetLabel(
            InstrumentCatalog.Preset(
                pattern.selectedBank,
                pattern.selectedProgram,
                pattern.selectedPresetName
            )
        )
        tvInstrumentSummary.text = UiText.format(
            this,
            "channel_summary_instrument",
            channel.name,
            pattern.selectedSoundfontName,
            pattern.selectedBank,
            label,
            ps.level,
            ps.pan,
        )
    }

    private fun updatePatternSnapButton() {
        // The stored snap name is resolved once and sent to the button, the piano roll and the
        // ruler, so all three always show the same grid.
        val resolution = SnapResolution.fromName(pattern.patternSnapMode)
        btnPatternSnap.text = "${UiText.get(this, "snap_label", "Snap")}: ${resolution.label}"
        pianoRollView.setSnapMode(resolution)
        pianoRollTimelineHeader.setSnapMode(resolution)
    }

    private fun showPatternSnapDialog() {
        val options = SnapResolution.patternOptions()
        val labels = options.map { it.label }.toTypedArray()
        // An unknown stored snap name checks the first option.
        val checked = options.indexOfFirst { it.storageName == pattern.patternSnapMode }.coerceAtLeast(0)
        AlertDialog.Builder(this)
            .setTitle(UiText.get(this, "snap_label", "Snap"))
            .setSingleChoiceItems(labels, checked) { dialog, which ->
                pattern.patternSnapMode = options[which].storageName
                updatePatternSnapButton()
                syncFixedPianoRollChromeGeometry()
                pianoRollView.invalidate()
                dialog.dismiss()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // Wraps a step position into the range [0, loopSteps).
    private fun normalizeStep(step: Float, loopSteps: Int): Float {
        // Example: -3 with a loop of 1024 wraps to 1021, and 1030 wraps to 6. A loop length of 0
        // or less returns 0.
        if (loopSteps <= 0) return 0f
        val wrapped = step % loopSteps.toFloat()
        return if (wrapped < 0f) wrapped + loopSteps else wrapped
    }

    /**
     * One note-on or note-off at a whole step. It carries the note id so the note can be looked up
     * again when the event is sent.
     */
    private data class PlaybackEvent(
        val step: Int,
        val noteId: String,
        val pitch: Int,
        val velocity: Int,
        val isNoteOn: Boolean
    )

    /**
     * Presets to show plus the status line for the picker, built on the loading thread.
     */
    private data class PresetLoadResult(
        val presets: List<InstrumentCatalog.Preset>,
        val statusMessage: String
    )

    /**
     * A row of the soundfont picker. A null id stands for the bundled default; the path and URI
     * are set only for repository soundfonts.
     */
    private data class SoundfontChoice(
        val id: String?,
        val displayName: String,
        val uriString: String? = null,
        val localPath: String? = null,
    )
}
