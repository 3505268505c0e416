package com.beldavex.smeseq

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity

class PatternEditorActivity : AppCompatActivity() {
    private lateinit var pattern: PatternData
    private lateinit var midiImportLauncher: ActivityResultLauncher<Array<String>>

private lateinit var channelDrawerOverlay: FrameLayout
private lateinit var tvEditorStatus: TextView
    private lateinit var fixedHeaderHorizontalScroll: ObservableHorizontalScrollView
    private lateinit var fixedPitchVerticalScroll: ObservableScrollView
    private lateinit var mainContentHorizontalScroll: ObservableHorizontalScrollView
    private lateinit var mainContentVerticalScroll: ObservableScrollView
    private lateinit var pianoRollTimelineHeader: PianoRollTimelineHeaderView
    private lateinit var pianoRollView: PianoRollView
    private lateinit var velocityEditorView: VelocityEditorView

    private var isPlaying = false
    private var playheadStep = 0f
    private var currentLength = 64
    private var keepTransportRunningForMixerLaunch = false

    private var controllerModeActive = false
    private var syncingHorizontalScroll = false

    // Callbacks wired up in onCreate.

    private fun onImportMidiClick() {
        midiImportLauncher.launch(arrayOf("audio/midi", "audio/x-midi", "application/octet-stream", "*/*"))
    }

    private fun onSnapClick() {
        showPatternSnapDialog()
    }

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

    private fun onPatternLengthChanged() {
        // The length is clamped to 32..1024 steps: a last note ending at step 10 gives 32, one
        // ending at 2000 gives 1024.
        currentLength = pattern.lastNoteLengthSteps.coerceIn(32, 1024)
        updateLengthText()
        syncVelocityEditor()
        syncFixedPianoRollChromeGeometry()
        // Restart from the current step so that running playback picks up the new length.
        if (isPlaying) {
            restartTransportFrom(playheadStep, false)
        }
    }

    private fun onNoteSelectionChanged(hasSelection: Boolean, hasPaste: Boolean, count: Int) {
        updateNoteSelectionToolbar(hasSelection, hasPaste)
        // Note counts are shown only outside controller mode, so they do not overwrite controller
        // status.
        if (!controllerModeActive && hasSelection && count > 0) {
            tvEditorStatus.text = "Selected $count note(s)"
        }
    }

    private fun onPlayheadMoved(step: Float) {
        playheadStep = step
        pianoRollTimelineHeader.setPlayheadStep(step)
        if (isPlaying) {
            restartTransportFrom(step, false)
        }
        // Steps are zero-based inside but shown one-based, so step 0 reads as "step 1".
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

    private fun onPianoRollScrollRequest(deltaPx: Int): Int {
        return scrollPianoRollVerticallyBy(deltaPx)
    }

    private fun onVelocityEditorScrollRequest(deltaPx: Int): Int {
        return scrollPianoRollVerticallyBy(deltaPx)
    }

    private fun onControllerStatus(message: String) {
        tvEditorStatus.text = message
        updateInstrumentSummary()
        // Restart so that running playback plays the changed controller data.
        if (isPlaying) {
            restartTransportFrom(playheadStep, false)
        }
    }

    private fun onControllerSelectionChanged(hasSelection: Boolean, hasPaste: Boolean, count: Int) {
        updateControllerSelectionToolbar(hasSelection, hasPaste)
        // Point counts are shown only in controller mode, the reverse of the note selection rule.
        if (controllerModeActive && hasSelection && count > 0) {
            tvEditorStatus.text = "Selected $count point(s)"
        }
    }

    private fun onBackClick() {
        // Back closes an open channel drawer first and leaves the editor only when the drawer is
        // hidden.
        if (channelDrawerOverlay.visibility == View.VISIBLE) {
            closeChannelDrawer()
            return
        }
        finish()
    }

    private fun onInstrumentClick() {
        // A selected layer takes the layer editor in place of the soundfont picker.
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
        // A selected layer opens the layer editor; otherwise the patch editor gets this pattern's
        // id.
        if (isLayerSelected()) {
            openLayerEditor()
            return
        }
        startActivity(Intent(this, EditPatchActivity::class.java).putExtra("pattern_id", pattern.id))
    }

    private fun onControllerClick() {
        enterControllerMode()
    }

    private fun onMixerClick() {
        // Set before startActivity so that this activity's onPause, which runs during the launch,
        // sees it and keeps the transport playing.
        keepTransportRunningForMixerLaunch = true
        startActivity(Intent(this, MixerActivity::class.java))
    }

    private fun onCutClick() {
        // Cut, copy and delete go to controller points only when their action mode is active;
        // otherwise they act on notes.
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
        // Paste follows controller clipboard data even without an active action mode. The
        // fractional playhead is truncated, so 3.7 pastes at step 3.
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
        // Pitch bend uses LINE_CURVE_1 for line mode; every other controller uses plain LINE.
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

    override fun onResume() {
        super.onResume()
        // Clear the flag on return as well, in case it was set but this activity was never paused.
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

    override fun onPause() {
        super.onPause()
        saveCurrentPianoRollViewState()
        // Take the one-shot mixer flag and clear it at once, so only the pause caused by the mixer
        // launch leaves playback running and any later pause stops it.
        val shouldKeepTransportRunning = keepTransportRunningForMixerLaunch
        keepTransportRunningForMixerLaunch = false
        if (isPlaying && !shouldKeepTransportRunning) {
            pauseTransport()
        }
    }

    private fun findOptionalButton(idName: String): Button? {
        // getIdentifier returns 0 when no id has that name, so layouts without the button give
        // null instead of failing.
        val id = resources.getIdentifier(idName, "id", packageName)
        return if (id != 0) {
            findViewById<Button>(id)
        } else {
            null
        }
    }

    private fun configureFixedPianoRollChrome() {
        // The main content always records the offset, even while a sync is in progress, so the
        // stored offset follows the note area.
        mainContentHorizontalScroll.setOnScrollChangedListener { x, _ ->
            pattern.pianoRollScrollX = x
            // The two horizontal scrollers drive each other; the flag stops a programmatic
            // scrollTo from bouncing back and looping.
            if (!syncingHorizontalScroll) {
                syncingHorizontalScroll = true
                fixedHeaderHorizontalScroll.scrollTo(x, 0)
                syncingHorizontalScroll = false
            }
        }

        fixedHeaderHorizontalScroll.setOnScrollChangedListener { x, _ ->
            if (!syncingHorizontalScroll) {
                syncingHorizontalScroll = true
                mainContentHorizontalScroll.scrollTo(x, 0)
                pattern.pianoRollScrollX = x
                syncingHorizontalScroll = false
            }
        }

        mainContentVerticalScroll.setOnScrollChangedListener { _, y ->
            fixedPitchVerticalScroll.scrollTo(0, y)
            syncControllerOverlayGeometry(y)
            saveCurrentPianoRollViewState()
        }

        fixedPitchVerticalScroll.setOnScrollChangedListener { _, y ->
            mainContentVerticalScroll.scrollTo(mainContentVerticalScroll.scrollX, y)
            syncControllerOverlayGeometry(y)
            saveCurrentPianoRollViewState()
        }

        pianoRollTimelineHeader.setOnStepTapped { step ->
            piano_beat@ run {
                playheadStep = step
                this@PatternEditorActivity.pianoRollTimelineHeader.setPlayheadStep(step)
                // A tap on the header moves the playhead in both the header and the piano roll.
                pianoRollView.setPlayheadStep(step)
                if (isPlaying) {
                    restartTransportFrom(step, announce = false)
                }
            }
            tvEditorStatus.text = "Playhead moved to beat ${step.toInt() + 1}"
        }
    }
}
