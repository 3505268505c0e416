package com.beldavex.smeseq

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class PatternEditorActivity : AppCompatActivity() {

    /**
     * Assigned only when the pattern loads; if it does not, onCreate finishes early and this stays
     * uninitialized.
     */
    lateinit var pattern: PatternData

    private lateinit var toolbarNormal: LinearLayout
    private lateinit var toolbarSelection: LinearLayout
    private lateinit var toolbarController: LinearLayout

    private lateinit var btnSelectionCut: Button
    private lateinit var btnSelectionCopy: Button
    private lateinit var btnSelectionDelete: Button
    private lateinit var btnSelectionPaste: Button
    /**
     * Nullable because the layout may not define this button; it is looked up by name rather than
     * by id.
     */
    private var btnSelectionSelectAll: Button? = null

    private lateinit var btnBack: Button
    private lateinit var btnInstrument: Button
    private lateinit var btnAddChannel: Button
    private lateinit var btnSelectChannels: Button
    private lateinit var btnEditPatch: Button
    private lateinit var btnMixer: Button
    private lateinit var btnImportMidi: Button
    private lateinit var btnAutoCc: Button
    private lateinit var btnPlayPause: Button
    private lateinit var btnStop: Button

    private lateinit var tvPatternName: TextView
    private lateinit var tvBpm: TextView
    private lateinit var btnPatternSnap: Button
    private lateinit var btnLengthDown: Button
    private lateinit var btnLengthUp: Button
    private lateinit var tvLength: TextView
    private lateinit var tvInstrumentSummary: TextView
    private lateinit var tvEditorStatus: TextView

    private lateinit var pianoRollViewport: FrameLayout
    private lateinit var mainContentHorizontalScroll: ObservableHorizontalScrollView
    private lateinit var mainContentVerticalScroll: ObservableScrollView
    private lateinit var fixedHeaderHorizontalScroll: ObservableHorizontalScrollView
    private lateinit var fixedPitchVerticalScroll: ObservableScrollView
    private lateinit var tvPitchCorner: TextView
    private lateinit var pianoRollTimelineHeader: PianoRollTimelineHeaderView
    private lateinit var pianoRollPitchStrip: PianoRollPitchStripView
    private lateinit var pianoRollView: PianoRollView
    private lateinit var channelDrawerOverlay: FrameLayout
    private lateinit var channelDrawerDim: View
    private lateinit var channelDrawerPanel: LinearLayout
    lateinit var channelDrawerContent: LinearLayout
    private lateinit var tvChannelDrawerTitle: TextView
    private lateinit var tvChannelDrawerHint: TextView
    private lateinit var controllerOverlay: FrameLayoutIntercept
    private lateinit var btnControllerSelect: Button
    private lateinit var btnVelModeFree: Button
    private lateinit var btnVelModeLine: Button
    private lateinit var btnVelModeLineCurve2: Button
    private lateinit var btnVelModeCurve: Button
    private lateinit var btnVelModeSquare: Button
    private lateinit var btnControllerClose: Button
    private lateinit var velocityEditorView: VelocityEditorView

    /**
     * A value above 0 makes the play button act as pause.
     */
    private var playheadStep = 0f
    /**
     * Note length in steps, clamped to 32..1024 once the pattern loads.
     */
    private var currentLength = 64

    var currentControllerId: String = ControllerDefinitions.VELOCITY.id

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the saved theme is in effect when the window and views are
        // inflated.
        ThemeManager.applySavedTheme(this)
        super.onCreate(savedInstanceState)
        ImmersiveMode.install(this)
        setContentView(R.layout.activity_pattern_editor)
        UiText.apply(findViewById(android.R.id.content))
        // Must run before the AppRepository lookups below.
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

        // A missing extra becomes an empty id, which takes the same not-found path as an unknown
        // id.
        val patternId = intent.getStringExtra("pattern_id") ?: ""
        val loadedPattern = AppRepository.getPatternById(patternId)
        // Finishes before any listener or view state is set up, so nothing later touches the
        // uninitialized pattern.
        if (loadedPattern == null) {
            finish()
            return
        }

        // All later edits and saves use the pattern returned here, not loadedPattern.
        pattern = AppRepository.preparePatternForEditing(loadedPattern)
        // Blank snap modes default to sixteenths, and the default is written back so later reads
        // agree.
        if (pattern.patternSnapMode.isBlank()) {
            pattern.patternSnapMode = SnapResolution.SIXTEENTH.storageName
        }
        // Keeps the stored length within 32..1024, so 16 becomes 32 and 2000 becomes 1024.
        currentLength = pattern.lastNoteLengthSteps.coerceIn(32, 1024)
        tvPatternName.text = pattern.name
        btnControllerSelect.text = ControllerDefinitions.byId(currentControllerId).displayName

        btnImportMidi.setOnClickListener {
            // Set before launching the picker so the result handler knows the import goes into
            // this pattern.
            pendingMidiImportTarget = MidiImportTarget.PATTERN
            midiPickerLauncher.launch(arrayOf("audio/midi", "audio/x-midi", "application/x-midi", "application/octet-stream", "*/*"))
        }
        btnPatternSnap.setOnClickListener { showPatternSnapModePicker() }

        configureFixedPianoRollChrome()
        pianoRollView.pattern = pattern
        pianoRollView.snapMode = SnapResolution.fromName(pattern.patternSnapMode)
        pianoRollView.setZoomState(pattern.pianoRollStepWidthPx, pattern.pianoRollRowHeightPx)
        pianoRollView.noteLengthSteps = currentLength
        pianoRollView.playheadStep = playheadStep
        velocityEditorView.pattern = pattern
        velocityEditorView.setController(currentControllerId)
        // The visible width is 1024 steps per bar, so 4 visible bars give 4096 steps.
        velocityEditorView.setVisibleSteps(pattern.visibleBars * 1024)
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
        updateTransportUi()
        updateInstrumentSummary()
        updateChannelButtons()
        renderChannelDrawer()
        updateNoteSelectionToolbar(false, false)
        renderToolbarState()
        // Runs after the views are configured, so the header, pitch strip and overlay match the
        // roll's final size.
        syncFixedPianoRollChromeGeometry()
        syncControllerOverlayGeometry()
        // Restores the scroll only after geometry is synced, so the position is applied to the
        // laid-out sizes.
        restoreOrInitPianoRollScrollPosition()

        pianoRollView.statusCallback = { message -> updateStatus(message) }
        // Each edit marks the pattern touched, saves it, and redraws the controller lane; only
        // note additions also refresh the channel buttons.
        pianoRollView.noteAddedCallback = {
            pattern.touch()
            AppRepository.savePatternContent(pattern)
            updateInstrumentSummary()
            updateChannelButtons()
            velocityEditorView.invalidate()
        }
        pianoRollView.noteResizedCallback = {
            pattern.touch()
            AppRepository.savePatternContent(pattern)
            updateInstrumentSummary()
            velocityEditorView.invalidate()
        }
        pianoRollView.notesChangedCallback = {
            pattern.touch()
            AppRepository.savePatternContent(pattern)
            updateInstrumentSummary()
            velocityEditorView.invalidate()
        }
        pianoRollView.actionModeChangedCallback = { _, _, _ ->
            renderToolbarState()
        }
        // The activity, the controller lane and the timeline header keep their own playhead
        // copies, updated here together.
        pianoRollView.playheadChangedCallback = { step ->
            playheadStep = step
            velocityEditorView.playheadStep = step
            pianoRollTimelineHeader.playheadStep = step
        }
        // Keeps the timeline header and pitch strip aligned with the roll whenever its geometry
        // changes.
        pianoRollView.geometryChangedCallback = {
            pianoRollTimelineHeader.syncScroll(pianoRollView.getHorizontalScroll())
            pianoRollPitchStrip.syncScroll(pianoRollView.getVerticalScroll())
        }
        // Reports 0 instead of a negative height.
        pianoRollView.verticalViewportProvider = {
            pianoRollViewport.height.coerceAtLeast(0)
        }
        // Viewport requests are animated.
        pianoRollView.requestVerticalViewportScrollBy = { delta ->
            mainContentVerticalScroll.smoothScrollBy(0, delta)
        }
        // Auto-scroll requests are applied at once, without animation.
        pianoRollView.requestVerticalAutoScrollBy = { delta ->
            mainContentVerticalScroll.scrollBy(0, delta)
        }
        velocityEditorView.statusCallback = { message -> updateStatus(message) }
        velocityEditorView.actionModeChangedCallback = { _, _, _ ->
            renderToolbarState()
        }

        // EN: Wire toolbar, drawer, and overlay actions.
        // KO: 상단 툴바, drawer, overlay 액션을 연결합니다.
        btnBack.setOnClickListener { finish() }
        btnInstrument.setOnClickListener { showInstrumentPickerDialog() }
        btnAddChannel.setOnClickListener { showAddChannelOptionsDialog() }
        btnSelectChannels.setOnClickListener { toggleChannelDrawer() }
        channelDrawerDim.setOnClickListener { hideChannelDrawer() }
        btnEditPatch.setOnClickListener { openPatchEditor() }
        btnAutoCc.setOnClickListener { showAutoCcDialog() }
        // Mixer changes go through the same touch and save path as note edits, and also redraw the
        // drawer and toolbar.
        btnMixer.setOnClickListener {
            ControllerDialogs.showMixerDialog(
                activity = this,
                pattern = pattern,
                emitStatus = { message -> updateStatus(message) },
                onTouched = {
                    pattern.touch()
                    AppRepository.savePatternContent(pattern)
                    updateInstrumentSummary()
                    velocityEditorView.invalidate()
                    renderChannelDrawer()
                    renderToolbarState()
                }
            )
        }
        btnSelectionCut.setOnClickListener { pianoRollView.cutSelectionNotesToPattern() }
        btnSelectionCopy.setOnClickListener { pianoRollView.copySelectionNotesToPattern() }
        btnSelectionDelete.setOnClickListener { pianoRollView.deleteSelectedNotesFromPattern() }
        btnSelectionPaste.setOnClickListener { pianoRollView.pasteNotesFromPattern() }
        // Only wired when the optional button exists.
        btnSelectionSelectAll?.setOnClickListener { pianoRollView.selectAllNotesFromPattern() }
        btnControllerSelect.setOnClickListener { showControllerPickerDialog() }
        btnVelModeFree.setOnClickListener { velocityEditorView.editMode = VelocityEditorView.EditMode.FREE; updateVelocityModeButtons() }
        btnVelModeLine.setOnClickListener { velocityEditorView.editMode = VelocityEditorView.EditMode.LINE; updateVelocityModeButtons() }
        btnVelModeLineCurve2.setOnClickListener { velocityEditorView.editMode = VelocityEditorView.EditMode.LINE_CURVE_2; updateVelocityModeButtons() }
        btnVelModeCurve.setOnClickListener { velocityEditorView.editMode = VelocityEditorView.EditMode.CURVE; updateVelocityModeButtons() }
        btnVelModeSquare.setOnClickListener { velocityEditorView.editMode = VelocityEditorView.EditMode.SQUARE; updateVelocityModeButtons() }
        btnControllerClose.setOnClickListener {
            hideControllerPanel()
            updateStatus("컨트롤러 패널 닫힘")
        }

        btnPlayPause.setOnClickListener {
            // Any playhead past step 0 counts as playing. Otherwise playback starts at
            // playheadStep and uses currentLength.
            if (playheadStep > 0f) {
                AudioManager.pauseAll(pattern)
                updateStatus("패턴 일시정지됨")
            } else {
                AudioManager.playPattern(this, pattern, currentLength, playheadStep)
                updateStatus("패턴 재생 중")
            }
            updateTransportUi()
        }
        btnStop.setOnClickListener {
            // Stop resets the playhead in all four holders, so the next play press starts playback
            // again.
            AudioManager.stopAll(pattern)
            playheadStep = 0f
            velocityEditorView.playheadStep = 0f
            pianoRollTimelineHeader.playheadStep = 0f
            pianoRollView.playheadStep = 0f
            updateTransportUi()
            updateStatus("정지됨")
        }
        tvBpm.setOnClickListener { showBpmInputDialog() }
    }

}
