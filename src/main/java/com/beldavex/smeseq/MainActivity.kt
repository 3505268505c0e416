/*
 * Runs the main sequencer screen: a pattern list, an arranger timeline with its own scroll-linked
 * headers, a tempo-driven transport, and the File and pattern menus, including MIDI import.
 * AppRepository holds the patterns, clips, tracks, tempo and snap mode. The arranger view edits a
 * copy of the clips and reports changes through callbacks, which write them back to the
 * repository. Playback starts in restartTransportFrom, which records a start time, start step,
 * loop length and step duration and hands the same values to AppAudioEngine. transportRunnable
 * then recomputes the playhead from the elapsed time about every 16 ms. Any change to tempo, clips
 * or tracks during playback has to pass through restartTransportFrom or refreshTransportLoopRange.
 * Otherwise the screen and the scheduled audio stop agreeing. MIDI import keeps its target pattern
 * and new-project choice in pending fields, set before the file picker is launched and read when
 * the user confirms.
 */
package com.beldavex.smeseq

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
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
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.math.roundToLong

/**
 * The playhead shown here is not read back from the audio engine. It is recomputed from the values
 * captured at the last restart, so screen and sound match only while each restart passes the same
 * start step, loop length and step duration to both.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var btnNewPattern: Button
    private lateinit var btnEditPattern: Button
    private lateinit var btnFile: Button
    private lateinit var listPatterns: ListView
    private lateinit var tvProjectName: TextView
    private lateinit var tvBpm: TextView
    private lateinit var btnBpmDown: Button
    private lateinit var btnBpmUp: Button
    private lateinit var btnPlayPause: Button
    private lateinit var btnStop: Button
    private lateinit var btnAddTrack: Button
    private lateinit var btnMixer: Button
    private lateinit var btnArrangerSnap: Button
    private lateinit var arrangerHeaderHorizontalScroll: ObservableHorizontalScrollView
    private lateinit var arrangerContentHorizontalScroll: ObservableHorizontalScrollView
    private lateinit var arrangerContentVerticalScroll: ObservableScrollView
    private lateinit var arrangerFixedTrackVerticalScroll: ObservableScrollView
    private lateinit var arrangerTimelineHeader: ArrangerTimelineHeaderView
    private lateinit var arrangerTrackHeader: ArrangerTrackHeaderView
    private lateinit var arrangerView: ArrangerView
    private lateinit var tvArrangerStatus: TextView
    private lateinit var tvArrangerCorner: TextView
    private lateinit var toolbarNormal: LinearLayout
    private lateinit var toolbarSelection: LinearLayout
    private lateinit var btnSelectionCut: Button
    private lateinit var btnSelectionCopy: Button
    private lateinit var btnSelectionDelete: Button
    private lateinit var btnSelectionPaste: Button
    /**
     * Id of the pattern checked in the list, mirrored into arrangerView.selectedPatternId. It is
     * null when nothing is selected or when the selected pattern has vanished from the repository.
     */
    private var selectedPatternId: String? = null
    /**
     * Fractional playhead position in bars. The matching step position is playheadBar *
     * Timing.STEPS_PER_BAR, and every start or restart of playback begins from it.
     */
    private var playheadBar = 0f
    private var isPlaying = false
    /**
     * Set while one scroll view is being moved to mirror the other, so the mirrored scroll's own
     * listener returns at once instead of echoing back.
     */
    private var syncingArrangerVerticalScroll = false
    private var syncingArrangerHorizontalScroll = false
    /**
     * The one floating selection popup currently on screen, kept so it can be dismissed before
     * another is shown.
     */
    private var selectionPopupWindow: PopupWindow? = null
    /**
     * System.nanoTime() taken at the last restart. A value of 0 means there is no running clock,
     * and currentTransportStep checks for that.
     */
    private var transportStartTimeNs = 0L
    /**
     * Step position at transportStartTimeNs. The playhead is this value plus the elapsed steps,
     * wrapped to transportLoopSteps.
     */
    private var transportStartStep = 0f
    private var transportLoopSteps = Timing.STEPS_PER_BAR
    /**
     * Nanoseconds per step captured at the last restart. It starts at 1 so that a position
     * computed before the first start never divides by zero.
     */
    private var transportStepDurationNs = 1L
    /**
     * Pattern that a MIDI import should fill. It is set from the pattern menu and null for imports
     * started from the File menu.
     */
    private var pendingPatternImportPatternId: String? = null
    private var pendingCreateNewProjectForMidiImport: Boolean = false
    /**
     * Bound to the main looper, so transportRunnable can update views directly.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * The position is derived from total elapsed time on every frame rather than by adding a
     * per-frame increment, so a late frame does not build up drift. Example: with 2,000,000 ns per
     * step, one second after starting at step 100 the playhead is at step 100 + 500 = 600, before
     * wrapping.
     */
    private val transportRunnable = object : Runnable {
        override fun run() {
            // Ends the repost chain. pauseTransport and stopTransport also remove pending
            // callbacks, but a run already in progress still sees this flag.
            if (!isPlaying) return

            // One bar spans 1024 steps.
            val loopSteps = transportLoopSteps.coerceAtLeast(Timing.STEPS_PER_BAR)
            // Both floors repeat the guards used in currentTransportStep, so a zero field cannot
            // yield an infinite or NaN position.
            val stepDurationNs = transportStepDurationNs.coerceAtLeast(1L)

            val elapsedNs = (System.nanoTime() - transportStartTimeNs).coerceAtLeast(0L)
            val advancedSteps = elapsedNs.toDouble() / stepDurationNs.toDouble()
            // Wrapping keeps the playhead inside the song loop. For example, with a 4096-step
            // loop, a start at 4000 plus 200 advanced steps gives 4200, which wraps to 104.
            val nextStep = normalizeStep((transportStartStep + advancedSteps).toFloat(), loopSteps)

            playheadBar = nextStep / Timing.STEPS_PER_BAR
            arrangerView.playheadBar = playheadBar
            arrangerTimelineHeader.playheadBar = playheadBar

            // Reposting every 16 ms gives about sixty playhead updates a second until isPlaying
            // turns false or the callbacks are removed.
            handler.postDelayed(this, 16L)
        }
    }

    /**
     * Holds its own copy of the pattern names, in AppRepository.patterns order. Row positions are
     * used as indexes into that list, so refreshPatternList must rebuild it after every repository
     * change.
     */
    private lateinit var patternAdapter: ArrayAdapter<String>

    /**
     * Registered at construction because activity result launchers must exist before the activity
     * starts. A null uri means the user left the picker without choosing a file.
     */
    private val midiImportLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri == null) return@registerForActivityResult
        handleMidiImportPicked(uri)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so that the views inflated below pick it up.
        ThemeManager.applySavedTheme(this)
        super.onCreate(savedInstanceState)
        ImmersiveMode.install(this)

        // Guarantees at least one pattern, so the list is never empty on first launch and
        // selectPatternByIndex(0) below has something to select.
        if (AppRepository.patterns.isEmpty()) {
            AppRepository.createPattern()
        }
        AppRuntimeBootstrap.ensureReady(applicationContext)

        setContentView(R.layout.activity_main)
        // Run after setContentView, because only then does the content root hold the inflated
        // views whose text it replaces.
        UiText.apply(findViewById(android.R.id.content))

        btnNewPattern = findViewById(R.id.btnNewPattern)
        btnEditPattern = findViewById(R.id.btnEditPattern)
        btnFile = findViewById(R.id.btnFile)
        listPatterns = findViewById(R.id.listPatterns)
        tvProjectName = findViewById(R.id.tvProjectName)
        tvBpm = findViewById(R.id.tvBpm)
        btnBpmDown = findViewById(R.id.btnBpmDown)
        btnBpmUp = findViewById(R.id.btnBpmUp)
        btnPlayPause = findViewById(R.id.btnPlayPause)
        btnStop = findViewById(R.id.btnStop)
        btnAddTrack = findViewById(R.id.btnAddTrack)
        btnMixer = findViewById(R.id.btnMixer)
        btnArrangerSnap = findViewById(R.id.btnArrangerSnap)
        arrangerHeaderHorizontalScroll = findViewById(R.id.arrangerHeaderHorizontalScroll)
        arrangerContentHorizontalScroll = findViewById(R.id.arrangerContentHorizontalScroll)
        arrangerContentVerticalScroll = findViewById(R.id.arrangerContentVerticalScroll)
        arrangerFixedTrackVerticalScroll = findViewById(R.id.arrangerFixedTrackVerticalScroll)
        arrangerTimelineHeader = findViewById(R.id.arrangerTimelineHeader)
        arrangerTrackHeader = findViewById(R.id.arrangerTrackHeader)
        arrangerView = findViewById(R.id.arrangerView)
        tvArrangerStatus = findViewById(R.id.tvArrangerStatus)
        tvArrangerCorner = findViewById(R.id.tvArrangerCorner)
        toolbarNormal = findViewById(R.id.toolbarNormal)
        toolbarSelection = findViewById(R.id.toolbarSelection)
        btnSelectionCut = findViewById(R.id.btnSelectionCut)
        btnSelectionCopy = findViewById(R.id.btnSelectionCopy)
        btnSelectionDelete = findViewById(R.id.btnSelectionDelete)
        btnSelectionPaste = findViewById(R.id.btnSelectionPaste)

        // Backed by a mutable list, because refreshPatternList calls clear and addAll on the
        // adapter, and an ArrayAdapter over a fixed-size list rejects those calls.
        patternAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_activated_1,
            AppRepository.patterns.map { it.name }.toMutableList()
        )
        listPatterns.adapter = patternAdapter

        // Wires scroll mirroring and bar taps before any geometry or clips are pushed into the
        // views.
        configureArrangerChrome()

        arrangerView.trackCountValue = AppRepository.getTrackCount()
        arrangerView.setSnapMode(SnapResolution.fromName(AppRepository.arrangerSnapMode))
        // The providers look data up in the repository by id or index each time they are called. A
        // rename therefore shows up after the arranger next redraws, without copying anything into
        // the view.
        arrangerView.patternNameProvider = { patternId -> AppRepository.getPatternName(patternId) }
        arrangerView.patternLengthBarsProvider = { patternId -> AppRepository.getPatternContentBars(patternId) }
        arrangerView.patternLengthStepsProvider = { patternId -> AppRepository.getPatternContentSteps(patternId) }
        arrangerView.trackNameProvider = { track -> AppRepository.getTrackName(track) }
        arrangerView.statusCallback = { text ->
            tvArrangerStatus.text = text
        }
        arrangerView.editPatternCallback = { patternId ->
            openPatternEditor(patternId)
        }
        // The arranger edits its own clip list, and this callback commits that list to the
        // repository. During playback it also reschedules the song, so added, moved or removed
        // clips and a changed song length are heard without stopping.
        arrangerView.clipsChangedCallback = { updatedClips ->
            AppRepository.setArrangerClipsFromView(updatedClips)
            if (isPlaying) {
                refreshTransportLoopRange()
            }
            syncArrangerChromeGeometry()
        }
        arrangerView.geometryChangedCallback = {
            syncArrangerChromeGeometry()
        }
        // The popup follows the arranger's action mode. The status line only reports a count when
        // at least one clip is selected.
        arrangerView.actionModeChangedCallback = { visible, hasPaste, selectedCount ->
            updateSelectionToolbar(visible, hasPaste)
            if (visible && selectedCount > 0) {
                tvArrangerStatus.text = "Selected $selectedCount clip(s)"
            }
        }
        // Fires when the playhead is dragged inside the arranger. While playing, the transport
        // restarts at the new step, so the audio jumps along with the display.
        arrangerView.playheadChangedCallback = { bar ->
            arrangerTimelineHeader.playheadBar = bar
            playheadBar = bar
            arrangerTimelineHeader.playheadBar = playheadBar
            if (isPlaying) {
                restartTransportFrom(playheadBar * Timing.STEPS_PER_BAR)
            }
            tvArrangerStatus.text = "Playhead moved to bar ${playheadBar.toInt() + 1}"
        }

        // These buttons call the same arranger actions as the floating popup. The toolbar holding
        // them is kept hidden by updateSelectionToolbar.
        btnSelectionCut.setOnClickListener { arrangerView.cutSelectedClips() }
        btnSelectionCopy.setOnClickListener { arrangerView.copySelectedClips() }
        btnSelectionDelete.setOnClickListener { arrangerView.deleteSelectedClips() }
        btnSelectionPaste.setOnClickListener { arrangerView.pasteClipboardAtPlayhead() }
        btnArrangerSnap.setOnClickListener { showArrangerSnapDialog() }

        arrangerTrackHeader.onTrackLongPressed = { trackIndex ->
            showTrackHeaderMenu(trackIndex)
        }

        // Fills labels and the play button from repository state before the arranger is populated.
        updateProjectTitle()
        updateArrangerSnapButton()
        updateBpmText()
        updateTransportUi()
        updateSelectionToolbar(false, false)

        // Pushes playhead, track count, snap mode and a copy of the clips into the arranger. The
        // geometry sync that follows then sizes the headers to match.
        arrangerView.playheadBar = playheadBar
        arrangerTimelineHeader.playheadBar = playheadBar
        arrangerView.trackCountValue = AppRepository.getTrackCount()
        arrangerView.setSnapMode(SnapResolution.fromName(AppRepository.arrangerSnapMode))
        arrangerView.clips = AppRepository.getArrangerClipsCopy()
        syncArrangerChromeGeometry()
        refreshPatternList()
        // Starts with the first pattern selected, so Edit Pattern works straight away.
        if (AppRepository.patterns.isNotEmpty()) {
            selectPatternByIndex(0)
        }
        showWhatsNewIfNeeded()

        btnNewPattern.setOnClickListener { showCreatePatternDialog() }

        btnAddTrack.setOnClickListener {
            // The arranger adds its row first and returns that row's index. The repository then
            // adds the matching track, keeping both track counts equal for the header sync and the
            // name lookup.
            val track = arrangerView.addTrack()
            AppRepository.addTrack()
            syncArrangerChromeGeometry()
            tvArrangerStatus.text = UiText.format(this,"track_added", AppRepository.getTrackName(track))
        }

        btnMixer.setOnClickListener {
            // Lets onPause skip pausing once, so playback continues while the mixer screen is
            // open.
            keepTransportRunningForMixerLaunch = true
            startActivity(Intent(this, MixerActivity::class.java))
        }

        btnEditPattern.setOnClickListener {
            val patternId = selectedPatternId
            if (patternId == null) {
                Toast.makeText(this, UiText.get(this,"select_pattern_first", "Please select a Pattern first"), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            openPatternEditor(patternId)
        }

        btnFile.setOnClickListener { anchorView ->
            showFileMenu(anchorView)
        }

        // The clicked row position is taken as an index into AppRepository.patterns, which holds
        // only while the adapter mirrors that list.
        listPatterns.setOnItemClickListener { _, _, position, _ ->
            selectPatternByIndex(position)
        }

        listPatterns.setOnItemLongClickListener { _, view, position, _ ->
            showPatternMenu(view, position)
            true
        }

        // The lower bound of 20 matches the clamp in computeStepDurationNs. A restart is needed
        // because the step duration is captured only at restart, and the running clock would
        // otherwise keep the old tempo.
        btnBpmDown.setOnClickListener {
            if (AppRepository.getBpm() > 20) {
                AppRepository.setBpm(AppRepository.getBpm() - 1)
                updateBpmText()
                if (isPlaying) {
                    // Restarts from the playhead the runnable last drew, so the position does not
                    // jump. Only the speed from here on changes.
                    val currentStep = playheadBar * Timing.STEPS_PER_BAR
                    restartTransportFrom(currentStep)
                }
                tvArrangerStatus.text = "BPM changed to ${AppRepository.getBpm()}"
            }
        }

        btnBpmUp.setOnClickListener {
            // The upper bound of 400 is the other end of the tempo range used throughout this
            // screen.
            if (AppRepository.getBpm() < 400) {
                AppRepository.setBpm(AppRepository.getBpm() + 1)
                updateBpmText()
                if (isPlaying) {
                    val currentStep = playheadBar * Timing.STEPS_PER_BAR
                    restartTransportFrom(currentStep)
                }
                tvArrangerStatus.text = "BPM changed to ${AppRepository.getBpm()}"
            }
        }

        tvBpm.setOnClickListener { showBpmInputDialog() }

        btnPlayPause.setOnClickListener {
            if (isPlaying) pauseTransport() else startTransport()
        }

        // Unlike pause, stop also rewinds the playhead to bar 0.
        btnStop.setOnClickListener {
            stopTransport()
            tvArrangerStatus.text = UiText.get(this,"status_playback_stopped", "Playback stopped")
        }
    }

    override fun onResume() {
        super.onResume()
        // Cleared on return in case the mixer launch never triggered the onPause that would have
        // consumed the flag.
        keepTransportRunningForMixerLaunch = false
        ImmersiveMode.apply(this)
        // Other screens such as the editors, the mixer and the project menu may have changed the
        // repository, so the title, list, tempo, tracks, snap mode and clips are all reread.
        updateProjectTitle()
        updateArrangerSnapButton()
        refreshPatternList()
        updateBpmText()
        updateTransportUi()

        arrangerView.trackCountValue = AppRepository.getTrackCount()
        arrangerView.setSnapMode(SnapResolution.fromName(AppRepository.arrangerSnapMode))
        arrangerView.clips = AppRepository.getArrangerClipsCopy()
        // Forces a redraw even when the clip copy is equal. Pattern names and lengths reach the
        // view only through the providers, and they may have changed elsewhere.
        arrangerView.refreshArrangement()
        arrangerView.playheadBar = playheadBar
        arrangerTimelineHeader.playheadBar = playheadBar
        syncArrangerChromeGeometry()

        val currentSelectedPatternId = selectedPatternId
        // If the selected pattern was deleted on another screen, or a project load replaced the
        // patterns, selection falls back to the first pattern.
        if (currentSelectedPatternId == null || AppRepository.getPatternById(currentSelectedPatternId) == null) {
            if (AppRepository.patterns.isNotEmpty()) {
                selectPatternByIndex(0)
            }
        }
    }

    /**
     * One-shot flag: set just before starting MixerActivity, then read and cleared by the next
     * onPause.
     */
    private var keepTransportRunningForMixerLaunch: Boolean = false

    override fun onPause() {
        super.onPause()
        // The flag is read and cleared together, so only the pause that directly follows the mixer
        // launch is skipped. Any later pause stops playback as usual.
        val keepRunning = keepTransportRunningForMixerLaunch
        keepTransportRunningForMixerLaunch = false
        if (isPlaying && !keepRunning) {
            pauseTransport()
        }
    }


    /**
     * The built-in selection toolbar always stays hidden. Selection actions appear only in the
     * floating popup, which is shown or dismissed according to the arranger's action mode.
     */
    private fun updateSelectionToolbar(visible: Boolean, hasPaste: Boolean) {
        toolbarNormal.visibility = View.VISIBLE
        toolbarSelection.visibility = View.GONE

        if (visible) {
            showArrangerSelectionPopup(hasPaste)
        } else {
            dismissSelectionPopup()
        }
    }

    private fun showArrangerSelectionPopup(hasPaste: Boolean) {
        // The arranger supplies no anchor rectangle when there is nothing to point at, and then
        // any open popup is closed instead.
        val anchorRect = arrangerView.getActionMenuAnchorRect() ?: run {
            dismissSelectionPopup()
            return
        }

        showSelectionPopup(
            anchorView = arrangerView,
            anchorRect = anchorRect,
            hasPaste = hasPaste,
            onCut = { arrangerView.cutSelectedClips() },
            onCopy = { arrangerView.copySelectedClips() },
            onDelete = { arrangerView.deleteSelectedClips() },
            onPaste = { arrangerView.pasteClipboardAtPlayhead() }
        )
    }

    private fun dismissSelectionPopup() {
        selectionPopupWindow?.dismiss()
        selectionPopupWindow = null
    }

    /**
     * Builds a rounded black bar of four text actions, measures it, and shows it centred above
     * anchorRect in screen coordinates. The result is kept inside the content root's left, right
     * and top edges.
     */
    private fun showSelectionPopup(
        anchorView: View,
        anchorRect: RectF,
        hasPaste: Boolean,
        onCut: () -> Unit,
        onCopy: () -> Unit,
        onDelete: () -> Unit,
        onPaste: () -> Unit,
    ) {
        val density = resources.displayMetrics.density

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            // Padding and corner radius are given in dp and converted with the display density, so
            // the bar looks the same size on every screen.
            setPadding((18f * density).toInt(), (10f * density).toInt(), (18f * density).toInt(), (10f * density).toInt())
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 16f * density
                setColor(0xFF000000.toInt())
            }
        }

        addSelectionAction(content, "Cut", true, onCut)
        addSelectionSeparator(content)
        addSelectionAction(content, "Copy", true, onCopy)
        addSelectionSeparator(content)
        addSelectionAction(content, "Delete", true, onDelete)
        addSelectionSeparator(content)
        addSelectionAction(content, "Paste", hasPaste, onPaste)

        // The bar is measured before it is shown, because its width and height are needed to
        // centre it and to clamp it to the screen edges.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

        val popup = PopupWindow(
            content,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            false
        )
        popup.setClippingEnabled(false)

        val rootLocation = IntArray(2)
        findViewById<View>(android.R.id.content).getLocationOnScreen(rootLocation)

        // anchorRect is in the anchor view's own coordinates, so the anchor's on-screen position
        // is added to turn it into screen coordinates.
        val anchorLocation = IntArray(2)
        anchorView.getLocationOnScreen(anchorLocation)

        // Center the popup above the anchor, kept inside the content root.
        val targetX = (anchorLocation[0] + anchorRect.centerX() - (content.measuredWidth / 2f)).toInt()
        val safeMargin = (4f * density).toInt()
        // The right edge is applied first and the left edge last, so a bar wider than the root
        // sticks to the left margin. Example: root at x 0 and 1000 px wide, a bar 300 px wide, and
        // an 8 px margin at density 2. A target of 900 becomes min(900, 692) = 692, and then
        // max(692, 8) = 692.
        val finalX = targetX
            .coerceAtMost(rootLocation[0] + findViewById<View>(android.R.id.content).width - content.measuredWidth - safeMargin)
            .coerceAtLeast(rootLocation[0] + safeMargin)

        // Places the bar 12 dp above the top of the anchor rectangle. Only the top edge is
        // clamped, so near the top of the screen the bar can overlap the selection.
        val targetY = (anchorLocation[1] + anchorRect.top - content.measuredHeight - (12f * density)).toInt()
        val finalY = maxOf(rootLocation[1] + safeMargin, targetY)

        // The previous popup is dismissed before the new one is stored, so only one is ever open.
        dismissSelectionPopup()
        selectionPopupWindow = popup
        popup.showAtLocation(findViewById<View>(android.R.id.content), Gravity.NO_GRAVITY, finalX, finalY)
    }

    /**
     * A disabled action is drawn grey and half transparent, and its click does nothing. An enabled
     * action runs its callback, then closes the popup.
     */
    private fun addSelectionAction(container: LinearLayout, label: String, enabled: Boolean = true, onClick: () -> Unit) {
        val textView = TextView(this).apply {
            text = label
            textSize = 20f
            setTextColor(if (enabled) 0xFFFFFFFF.toInt() else 0xFF666666.toInt())
            alpha = if (enabled) 1f else 0.5f
            setOnClickListener {
                if (enabled) {
                    onClick()
                    dismissSelectionPopup()
                }
            }
        }
        container.addView(textView)
    }

    /**
     * Separators have no click listener, so taps on them do nothing.
     */
    private fun addSelectionSeparator(container: LinearLayout) {
        container.addView(
            TextView(this).apply {
                textSize = 20f
                setTextColor(0xFFFFFFFF.toInt())
                text = " | "
            }
        )
    }


    private fun startTransport() {
        // Resumes from wherever the playhead sits, which is the last drawn position after a pause
        // or bar 0 after a stop.
        restartTransportFrom(playheadBar * Timing.STEPS_PER_BAR, announceStart = true)
    }

    /**
     * Sole entry point that starts the clock. It captures tempo and loop length at this moment and
     * schedules the whole song in AppAudioEngine from the given step.
     */
    private fun restartTransportFrom(normalizedStep: Float, announceStart: Boolean = false) {
        AppRuntimeBootstrap.ensureReady(applicationContext)

        val loopSteps = currentSongLoopSteps()
        // A position outside the current loop restarts from 0. For example, if the song shrank to
        // 4 bars while the playhead sat in bar 6, playback begins at the start.
        val safeStep = if (normalizedStep >= 0f && normalizedStep < loopSteps.toFloat()) {
            normalizedStep.coerceAtLeast(0f)
        } else {
            0f
        }
        val safeStepDurationNs = computeStepDurationNs(AppRepository.getBpm())

        // These fields are set before scheduling, and the start time is taken just before the
        // engine call. The runnable's first frame then lines up with the engine's start step.
        transportLoopSteps = loopSteps
        transportStartStep = safeStep
        transportStepDurationNs = safeStepDurationNs
        transportStartTimeNs = System.nanoTime()
        playheadBar = safeStep / Timing.STEPS_PER_BAR
        arrangerView.playheadBar = playheadBar
        arrangerTimelineHeader.playheadBar = playheadBar

        // The engine gets a copy of the clips, so later edits in the arranger reach it only
        // through another restart or refreshTransportLoopRange.
        AppAudioEngine.startScheduledSong(
            clips = AppRepository.getArrangerClipsCopy(),
            patterns = AppRepository.patterns,
            startStep = safeStep,
            loopSteps = loopSteps,
            stepDurationNs = safeStepDurationNs,
        )

        isPlaying = true
        updateTransportUi()
        // Removing before posting leaves exactly one runnable chain, even when restarting while
        // already playing.
        handler.removeCallbacks(transportRunnable)
        handler.post(transportRunnable)
        if (announceStart) {
            tvArrangerStatus.text = "Playback started (straight clock)"
        }
    }

    /**
     * Used when clips or tracks change during playback. It keeps the current tempo and position,
     * reschedules the engine with the new song, and rebases the clock at the same step.
     */
    private fun refreshTransportLoopRange() {
        if (!isPlaying) return

        // Read before transportLoopSteps is replaced, so the position is wrapped with the loop
        // length that was in effect up to now.
        val currentStep = currentTransportStep()
        val loopSteps = currentSongLoopSteps()
        transportLoopSteps = loopSteps

        AppAudioEngine.startScheduledSong(
            clips = AppRepository.getArrangerClipsCopy(),
            patterns = AppRepository.patterns,
            startStep = currentStep,
            loopSteps = loopSteps,
            stepDurationNs = transportStepDurationNs.coerceAtLeast(1L),
        )

        transportStartStep = currentStep
        // Rebasing start step and start time together makes the runnable continue smoothly from
        // currentStep with the new loop length.
        transportStartTimeNs = System.nanoTime()
    }

    private fun currentTransportStep(): Float {
        val loopSteps = transportLoopSteps.coerceAtLeast(Timing.STEPS_PER_BAR)
        val stepDurationNs = transportStepDurationNs.coerceAtLeast(1L)
        // When not playing, or when no clock was ever started, the position comes from playheadBar
        // instead of elapsed time.
        return if (isPlaying && transportStartTimeNs != 0L) {
            val elapsedNs = (System.nanoTime() - transportStartTimeNs).coerceAtLeast(0L)
            val advancedSteps = elapsedNs.toDouble() / stepDurationNs.toDouble()
            normalizeStep((transportStartStep + advancedSteps).toFloat(), loopSteps)
        } else {
            normalizeStep(playheadBar * Timing.STEPS_PER_BAR, loopSteps)
        }
    }

    private fun currentSongLoopSteps(): Int {
        // An empty song still counts as one bar, so the loop length is never zero.
        val songLengthBars = arrangerView.songLengthBars.coerceAtLeast(1)
        return (songLengthBars * Timing.STEPS_PER_BAR).coerceAtLeast(Timing.STEPS_PER_BAR)
    }

    /**
     * Pause keeps playheadBar where the runnable last put it, and the next start resumes there.
     */
    private fun pauseTransport() {
        isPlaying = false
        handler.removeCallbacks(transportRunnable)
        AppAudioEngine.stopScheduledSong()
        updateTransportUi()
        tvArrangerStatus.text = "Playback paused"
    }

    private fun stopTransport() {
        isPlaying = false
        handler.removeCallbacks(transportRunnable)
        AppAudioEngine.stopScheduledSong()
        // Zeroing the start time marks the clock as not running for currentTransportStep.
        transportStartTimeNs = 0L
        transportStartStep = 0f
        playheadBar = 0f
        arrangerView.playheadBar = playheadBar
        arrangerTimelineHeader.playheadBar = playheadBar
        updateTransportUi()
    }

    private fun configureArrangerChrome() {
        arrangerContentHorizontalScroll.onScrollChangedListener = listener@{ x, _ ->
            if (syncingArrangerHorizontalScroll) return@listener
            syncingArrangerHorizontalScroll = true
            arrangerHeaderHorizontalScroll.scrollTo(x, 0)
            syncingArrangerHorizontalScroll = false
        }

        arrangerHeaderHorizontalScroll.onScrollChangedListener = listener@{ x, _ ->
            if (syncingArrangerHorizontalScroll) return@listener
            syncingArrangerHorizontalScroll = true
            arrangerContentHorizontalScroll.scrollTo(x, 0)
            syncingArrangerHorizontalScroll = false
        }

        // Same mirroring for vertical scrolling between the track-name column and the clip grid.
        arrangerContentVerticalScroll.onScrollChangedListener = listener@{ _, y ->
            if (syncingArrangerVerticalScroll) return@listener
            syncingArrangerVerticalScroll = true
            arrangerFixedTrackVerticalScroll.scrollTo(0, y)
            syncingArrangerVerticalScroll = false
        }

        arrangerFixedTrackVerticalScroll.onScrollChangedListener = listener@{ _, y ->
            if (syncingArrangerVerticalScroll) return@listener
            syncingArrangerVerticalScroll = true
            arrangerContentVerticalScroll.scrollTo(0, y)
            syncingArrangerVerticalScroll = false
        }

        arrangerTimelineHeader.onBarTapped = { targetBar ->
            playheadBar = targetBar.coerceIn(0f, arrangerView.visibleBarCountValue.coerceAtLeast(1f))
            arrangerView.playheadBar = playheadBar
            arrangerTimelineHeader.playheadBar = playheadBar
            if (isPlaying) {
                restartTransportFrom(playheadBar * Timing.STEPS_PER_BAR)
            }
            tvArrangerStatus.text = "Playhead moved to bar ${playheadBar.toInt() + 1}"
        }
    }

    /**
     * Sizes the fixed corner, header and track-name column to the arranger's label width, row
     * height, bar width and track count, so header cells line up with the grid.
     */
    private fun syncArrangerChromeGeometry() {
        // At least one pixel wide, so the corner and name column never collapse to zero width.
        val leftLabelWidth = arrangerView.leftLabelWidthPx.toInt().coerceAtLeast(1)

        // These casts assume each view sits in a FrameLayout, and they throw if the layout puts it
        // in another container.
        val cornerParams = tvArrangerCorner.layoutParams as FrameLayout.LayoutParams
        cornerParams.width = leftLabelWidth
        tvArrangerCorner.layoutParams = cornerParams

        val headerParams = arrangerHeaderHorizontalScroll.layoutParams as FrameLayout.LayoutParams
        headerParams.marginStart = leftLabelWidth
        arrangerHeaderHorizontalScroll.layoutParams = headerParams

        val fixedTrackParams = arrangerFixedTrackVerticalScroll.layoutParams as FrameLayout.LayoutParams
        fixedTrackParams.width = leftLabelWidth
        arrangerFixedTrackVerticalScroll.layoutParams = fixedTrackParams

        arrangerTimelineHeader.configureGeometry(
            leftLabelWidthPx = arrangerView.leftLabelWidthPx,
            barWidthPx = arrangerView.barWidthPx,
            visibleBars = arrangerView.visibleBarCountValue,
        )

        arrangerTrackHeader.configureGeometry(
            leftLabelWidthPx = arrangerView.leftLabelWidthPx,
            rowHeightPx = arrangerView.rowHeightPx,
            trackCount = arrangerView.trackCountValue,
        )
        // Track names are reloaded on every sync, because renames, copies and deletions all end
        // here.
        arrangerTrackHeader.trackNames = AppRepository.getTrackNamesCopy()

        arrangerTimelineHeader.playheadBar = playheadBar
        tvArrangerCorner.requestLayout()
        arrangerHeaderHorizontalScroll.requestLayout()
        arrangerFixedTrackVerticalScroll.requestLayout()
    }

    private fun computeStepDurationNs(bpm: Int): Long {
        val safeBpm = bpm.coerceIn(20, 400)
        // Length of one beat in nanoseconds. Example: at 120 BPM, 60,000,000,000 / 120 =
        // 500,000,000 ns, which is then divided by Timing.STEPS_PER_BEAT and rounded. The result
        // is at least 1 ns.
        val quarterNoteNs = 60_000_000_000.0 / safeBpm.toDouble()
        // A quarter note spans 256 steps.
        return (quarterNoteNs / Timing.STEPS_PER_BEAT)
            .roundToLong()
            .coerceAtLeast(1L)
    }

    private fun showBpmInputDialog() {
        val input = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            setText(AppRepository.getBpm().toString())
        }

        AlertDialog.Builder(this)
            .setTitle(UiText.get(this,"set_bpm", "Set BPM"))
            .setView(input)
            .setPositiveButton(UiText.get(this,"ok", "OK")) { _, _ ->
                val value = input.text.toString().trim().toIntOrNull()
                // Non-numeric or empty input is rejected with a toast. Numbers outside 20–400 are
                // clamped instead, so entering 500 sets 400.
                if (value == null) {
                    Toast.makeText(this, UiText.get(this,"invalid_bpm", "Invalid BPM"), Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                val validValue = value.coerceIn(20, 400)
                AppRepository.setBpm(validValue)
                updateBpmText()
                if (isPlaying) {
                    val currentStep = playheadBar * Timing.STEPS_PER_BAR
                    restartTransportFrom(currentStep)
                }
                tvArrangerStatus.text = "BPM set to $validValue"
            }
            .setNegativeButton(UiText.get(this,"cancel", "Cancel"), null)
            .show()
    }

    private fun showSaveCurrentProjectDialog() {
        val input = EditText(this).apply {
            setText(AppRepository.getCurrentProjectName())
        }

        AlertDialog.Builder(this)
            .setTitle(UiText.get(this,"save_current_project", "Save Current Project"))
            .setView(input)
            .setPositiveButton(UiText.get(this,"save", "Save")) { _, _ ->
                val projectName = input.text.toString().trim()
                if (projectName.isEmpty()) {
                    Toast.makeText(this, UiText.get(this,"project_name_empty", "Project name cannot be empty"), Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // The name is stored before exporting, so the exported project and the title bar
                // both carry the new name.
                AppRepository.setCurrentProjectName(projectName)
                val project = AppRepository.exportCurrentProject(projectName)
                ProjectStorageManager.saveProject(this, project)
                updateProjectTitle()
                updateArrangerSnapButton()
                Toast.makeText(this, "已保存工程：$projectName", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(UiText.get(this,"cancel", "Cancel"), null)
            .show()
    }

    private fun showFileMenu(anchorView: View) {
        val popup = PopupMenu(this, anchorView)
        popup.menuInflater.inflate(R.menu.menu_file, popup.menu)
        UiText.applyMenu(this, popup.menu)
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_save_current_project -> {
                    showSaveCurrentProjectDialog()
                    true
                }

                R.id.action_project_menu -> {
                    startActivity(Intent(this, ProjectMenuActivity::class.java))
                    true
                }

                R.id.action_export_file -> {
                    startActivity(Intent(this, ExportAudioActivity::class.java))
                    true
                }

                R.id.action_manage_soundfont -> {
                    startActivity(Intent(this, SoundfontManagerActivity::class.java))
                    true
                }

                R.id.action_import_midi -> {
                    showImportMidiProjectChoice()
                    true
                }

                R.id.action_settings -> {
                    startActivity(Intent(this, SettingsActivity::class.java))
                    true
                }

                R.id.action_about -> {
                    AlertDialog.Builder(this)
                        .setTitle(UiText.get(this,"about_title", "About"))
                        .setMessage(
                            "Sequencer Edition\n" +
                                "Version ${getCurrentVersionName()}\n" +
                                "by Jane Doe from Acme Sound Works"
                        )
                        .setPositiveButton(UiText.get(this,"ok", "OK"), null)
                        .setNeutralButton(UiText.get(this,"view_whats_new", "View What's New")) { _, _ ->
                            showWhatsNewDialog(markVersionAsSeen = false)
                        }
                        .show()
                    true
                }

                else -> false
            }
        }
        popup.show()
    }



    private fun showImportMidiProjectChoice() {
        AlertDialog.Builder(this)
            .setTitle(UiText.get(this, "import_midi", "Import MIDI"))
            .setMessage(UiText.get(this, "create_new_project_before_importing_midi", "Create a new project before importing MIDI?"))
            .setPositiveButton(UiText.get(this, "yes", "Yes")) { _, _ ->
                pendingPatternImportPatternId = null
                pendingCreateNewProjectForMidiImport = true
                midiImportLauncher.launch(arrayOf("audio/midi", "audio/x-midi", "application/octet-stream", "*/*"))
            }
            .setNegativeButton(UiText.get(this, "no", "No")) { _, _ ->
                pendingPatternImportPatternId = null
                pendingCreateNewProjectForMidiImport = false
                midiImportLauncher.launch(arrayOf("audio/midi", "audio/x-midi", "application/octet-stream", "*/*"))
            }
            .show()
    }

    private fun handleMidiImportPicked(uri: Uri) {
        // The provider's file name is used when it has one, otherwise a default name. Either way
        // it is passed to the parser.
        val sourceDisplayName = queryDisplayName(uri) ?: "Imported MIDI.mid"
        // Any exception from parsing is shown in a long toast, and the import stops before the
        // options dialog.
        val parsed = runCatching {
            MidiImportManager.parse(this, uri, sourceDisplayName)
        }.getOrElse { throwable ->
            Toast.makeText(
                this,
                "Failed to read MIDI: ${throwable.message}",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        showMidiImportOptionsDialog(parsed) { selection ->
            val targetPattern = pendingPatternImportPatternId?.let { AppRepository.getPatternById(it) }
            val result = MidiImportManager.importIntoRepository(
                parsed = parsed,
                selection = selection,
                intoExistingPattern = targetPattern,
                createNewProjectFirst = pendingCreateNewProjectForMidiImport,
                setProjectBpmFromMidi = true,
            )
            // The pending target and project choice are cleared after an import is confirmed; a
            // File menu import clears the target when it starts.
            pendingCreateNewProjectForMidiImport = false
            pendingPatternImportPatternId = null
            refreshPatternList()
            // Selects the pattern the import reports as its target, whether that is the chosen
            // existing pattern or one it created.
            selectPatternById(result.targetPattern.id)
            updateBpmText()
            // A new project has replaced the arranger's clips, tracks and name.
            arrangerView.trackCountValue = AppRepository.getTrackCount()
            arrangerView.clips = AppRepository.getArrangerClipsCopy()
            updateProjectTitle()
            syncArrangerChromeGeometry()
            tvArrangerStatus.text = "Imported MIDI: ${result.createdChannelCount} channel(s), ${result.importedNoteCount} note(s)"
        }
    }

    private fun showMidiImportOptionsDialog(
        parsed: MidiImportManager.ParsedMidiFile,
        onConfirm: (MidiImportManager.ImportSelection) -> Unit,
    ) {
        // Padding here is in raw pixels, not dp, unlike the selection popup.
        val container = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(24, 24, 24, 8)
        }

        // The radio group is single-choice: either All Tracks or exactly one parsed track, in
        // parsed.trackInfos order.
        val trackGroup = RadioGroup(this).apply {
            orientation = RadioGroup.VERTICAL
        }
        val allTracksRadio = RadioButton(this).apply {
            text = UiText.get(this@MainActivity, "all_tracks", "All Tracks")
            isChecked = true
        }
        trackGroup.addView(allTracksRadio)
        // Checked again once it has an id, so the group unchecks it when a track is picked.
        trackGroup.check(allTracksRadio.id)
        val singleTrackRadios = mutableListOf<RadioButton>()
        parsed.trackInfos.forEach { track ->
            val radio = RadioButton(this).apply {
                text = track.displayName
            }
            singleTrackRadios += radio
            trackGroup.addView(radio)
        }
        container.addView(trackGroup)

        val channelGroup = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
        }
        val allChannelsCheck = CheckBox(this).apply {
            text = UiText.get(this@MainActivity, "all_midi_channels", "All MIDI Channels")
            isChecked = true
        }
        channelGroup.addView(allChannelsCheck)
        val channelChecks = mutableListOf<CheckBox>()
        // Loop indexes 0–15 are the MIDI channel numbers passed to the import. The labels show
        // them as 1–16.
        for (channel in 0..15) {
            val checkBox = CheckBox(this).apply {
                text = UiText.format(this@MainActivity, "channel_n", channel + 1)
                isChecked = false
            }
            channelChecks += checkBox
            channelGroup.addView(checkBox)
        }
        // Greys out the individual channel boxes while All MIDI Channels is ticked. It reacts only
        // to changes, not to the initial ticked state.
        allChannelsCheck.setOnCheckedChangeListener { _, checked ->
            channelChecks.forEach { it.isEnabled = !checked }
        }
        container.addView(channelGroup)

        AlertDialog.Builder(this)
            .setTitle(UiText.get(this, "import_midi", "Import MIDI"))
            .setView(container)
            .setPositiveButton(UiText.get(this, "ok", "OK")) { _, _ ->
                val selectedTrackIndex = if (allTracksRadio.isChecked) {
                    null
                } else {
                    singleTrackRadios.indexOfFirst { it.isChecked }.takeIf { it >= 0 }
                }
                val selectedChannels = channelChecks.mapIndexedNotNull { index, checkBox ->
                    if (checkBox.isChecked) index else null
                }.toSet()
                onConfirm(
                    MidiImportManager.ImportSelection(
                        importAllTracks = allTracksRadio.isChecked,
                        selectedTrackIndex = selectedTrackIndex,
                        importAllChannels = allChannelsCheck.isChecked || selectedChannels.isEmpty(),
                        selectedChannels = selectedChannels,
                    )
                )
            }
            .setNegativeButton(UiText.get(this, "cancel", "Cancel"), null)
            .show()
    }

    private fun queryDisplayName(uri: Uri): String? {
        // Returns null when the provider gives no cursor or the cursor has no row. The cursor is
        // closed by use.
        return contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }

    private fun showWhatsNewIfNeeded() {
        // The key stored on close is compared with the current one, so the dialog appears once per
        // new version name and code pair.
        val prefs = getSharedPreferences("app_meta", MODE_PRIVATE)
        val currentVersionKey = getCurrentVersionKey()
        val lastSeenVersionKey = prefs.getString("last_seen_whats_new_version", null)

        if (lastSeenVersionKey == currentVersionKey) return

        showWhatsNewDialog(markVersionAsSeen = true)
    }

    private fun showWhatsNewDialog(markVersionAsSeen: Boolean) {
        // markVersionAsSeen is true only on the automatic first showing. Opening it from About
        // leaves the stored key alone.
        val prefs = getSharedPreferences("app_meta", MODE_PRIVATE)
        val currentVersionKey = getCurrentVersionKey()
        val dialogView = layoutInflater.inflate(R.layout.dialog_whats_new, null)

        val tvSubtitle = dialogView.findViewById<TextView>(R.id.tvWhatsNewSubtitle)
        // Looks for a language-suffixed raw resource first, then falls back to the default text.
        tvSubtitle.text = readRawTextByName(
            resourceName = "whats_new_subtitle_${UiText.getCurrentLanguage(this)}",
            fallbackResId = R.raw.whats_new_subtitle
        )

        val tvContent = dialogView.findViewById<TextView>(R.id.tvWhatsNewContent)
        tvContent.text = readRawTextByName(
            resourceName = "whats_new_body_${UiText.getCurrentLanguage(this)}",
            fallbackResId = R.raw.whats_new_body
        )

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        // Back presses and outside taps are disabled, so the close button is the only way out and
        // the only place the version is recorded.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        dialogView.findViewById<View>(R.id.btnWhatsNewClose).setOnClickListener {
            if (markVersionAsSeen) {
                prefs.edit().putString("last_seen_whats_new_version", currentVersionKey).apply()
            }
            dialog.dismiss()
        }

        dialog.show()
        // Sized to 92% of screen width and 82% of screen height once the dialog window exists.
        val targetWidth = (resources.displayMetrics.widthPixels * 0.92f).toInt()
        val targetHeight = (resources.displayMetrics.heightPixels * 0.82f).toInt()
        dialog.window?.setLayout(targetWidth, targetHeight)
    }

    private fun readRawText(resId: Int): String {
        val inputStream = resources.openRawResource(resId)
        // Read as UTF-8 with surrounding whitespace trimmed, and the reader is closed afterwards.
        return BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { reader ->
            reader.readText().trim()
        }
    }


    private fun readRawTextByName(resourceName: String, fallbackResId: Int): String {
        // getIdentifier returns 0 for a missing name, which selects the fallback resource.
        val resId = resources.getIdentifier(resourceName, "raw", packageName)
        return readRawText(if (resId != 0) resId else fallbackResId)
    }

    private fun getCurrentVersionName(): String {
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            packageInfo.versionName ?: "1.0.2"
        } catch (_: PackageManager.NameNotFoundException) {
            "1.0.2"
        }
    }

    /**
     * The key combines version name and code, so a build with a new code but the same name still
     * counts as new.
     */
    private fun getCurrentVersionKey(): String {
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val versionName = packageInfo.versionName ?: "1.0.2"
            // longVersionCode is missing on older platforms.
            val versionCode = try {
                // Reading longVersionCode throws on platforms that lack it, and the deprecated int
                // code is used instead.
                packageInfo.longVersionCode
            } catch (_: Throwable) {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
            "$versionName ($versionCode)"
        } catch (_: PackageManager.NameNotFoundException) {
            "1.0.2 (2)"
        }
    }

    private fun updateProjectTitle() {
        tvProjectName.text = AppRepository.getCurrentProjectName()
    }

    private fun updateBpmText() {
        tvBpm.text = "${UiText.get(this,"bpm", "BPM")}: ${AppRepository.getBpm()}"
    }

    private fun updateTransportUi() {
        btnPlayPause.text = if (isPlaying) UiText.get(this,"pause", "Pause") else UiText.get(this,"play", "Play")
    }

    private fun showCreatePatternDialog() {
        // Option index 1 creates an audio pattern and anything else a MIDI pattern. Audio patterns
        // open their editor at once.
        val options = arrayOf("MIDI Pattern", "Audio Pattern")
        AlertDialog.Builder(this)
            .setTitle("New Pattern")
            .setItems(options) { _, which ->
                val patternType = if (which == 1) {
                    PatternType.AUDIO
                } else {
                    PatternType.MIDI
                }
                val patternData = AppRepository.createPattern(patternType)
                refreshPatternList()
                selectPatternById(patternData.id)
                tvArrangerStatus.text = "Created ${patternData.name}"
                if (patternData.isAudioPattern) {
                    openPatternEditor(patternData.id)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Rebuilds the adapter from the repository and restores the checked row by id. If the selected
     * pattern no longer exists, selection is cleared in both the list and the arranger, but no
     * other pattern is selected.
     */
    private fun refreshPatternList() {
        patternAdapter.clear()
        patternAdapter.addAll(AppRepository.patterns.map { it.name })
        patternAdapter.notifyDataSetChanged()

        val currentSelectedPatternId = selectedPatternId
        if (currentSelectedPatternId != null) {
            val index = AppRepository.patterns.indexOfFirst { it.id == currentSelectedPatternId }
            if (index >= 0) {
                listPatterns.setItemChecked(index, true)
            } else {
                listPatterns.clearChoices()
                selectedPatternId = null
                arrangerView.selectedPatternId = null
            }
        }
    }

    private fun selectPatternByIndex(index: Int) {
        // Out-of-range indexes, including those of an empty list, are ignored.
        if (index !in AppRepository.patterns.indices) return
        val patternData = AppRepository.patterns[index]
        selectPatternById(patternData.id)
    }

    private fun selectPatternById(patternId: String) {
        val index = AppRepository.patterns.indexOfFirst { it.id == patternId }
        // Unknown ids leave the current selection, list check and arranger selection untouched.
        if (index == -1) return

        selectedPatternId = patternId
        listPatterns.setItemChecked(index, true)
        arrangerView.selectedPatternId = patternId
        val patternName = AppRepository.getPatternName(patternId)
        val patternBars = AppRepository.getPatternContentBars(patternId)
        tvArrangerStatus.text = UiText.format(this,"selected_pattern", patternName, patternBars)
        Toast.makeText(this, UiText.format(this,"selected", patternName), Toast.LENGTH_SHORT).show()
    }

    private fun openPatternEditor(patternId: String) {
        val patternData = AppRepository.getPatternById(patternId)
        // Only a pattern that exists and is an audio pattern opens the audio editor. An unknown id
        // opens the MIDI pattern editor.
        val activityClass = if (patternData?.isAudioPattern == true) {
            AudioPatternEditorActivity::class.java
        } else {
            PatternEditorActivity::class.java
        }
        startActivity(
            Intent(this, activityClass)
                .putExtra("pattern_id", patternId)
        )
    }

    private fun showPatternMenu(anchorView: View, index: Int) {
        // The row index is used directly on the repository list, so the menu acts on the pattern
        // at that position.
        val patternData = AppRepository.patterns[index]
        val popup = PopupMenu(this, anchorView)
        popup.menuInflater.inflate(R.menu.menu_pattern_item, popup.menu)
        UiText.applyMenu(this, popup.menu)
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_import_midi -> {
                    // Sets this pattern as the import target and turns off new-project creation,
                    // so the imported notes go into it.
                    pendingPatternImportPatternId = patternData.id
                    pendingCreateNewProjectForMidiImport = false
                    midiImportLauncher.launch(arrayOf("audio/midi", "audio/x-midi", "application/octet-stream", "*/*"))
                    true
                }
                R.id.action_copy -> {
                    copyPattern(patternData.id)
                    true
                }
                R.id.action_rename -> {
                    showRenameDialog(patternData.id)
                    true
                }
                R.id.action_delete -> {
                    deletePattern(patternData.id)
                    true
                }
                else -> false
            }
        }
        popup.show()
    }

    private fun copyPattern(patternId: String) {
        // Does nothing if the repository returns no copy, for example for an unknown id.
        val copiedPattern = AppRepository.copyPattern(patternId) ?: return
        refreshPatternList()
        selectPatternById(copiedPattern.id)
        tvArrangerStatus.text = UiText.format(this,"copied_pattern", copiedPattern.name)
        Toast.makeText(this, "Copied: ${copiedPattern.name}", Toast.LENGTH_SHORT).show()
    }

    private fun showRenameDialog(patternId: String) {
        val patternData = AppRepository.getPatternById(patternId) ?: return
        val input = EditText(this).apply { setText(patternData.name) }

        AlertDialog.Builder(this)
            .setTitle(UiText.get(this,"rename_pattern", "Rename Pattern"))
            .setView(input)
            .setPositiveButton(UiText.get(this,"ok", "OK")) { _, _ ->
                val newName = input.text.toString().trim()
                if (newName.isNotEmpty()) {
                    patternData.name = newName
                    refreshPatternList()
                    arrangerView.refreshArrangement()
                    if (selectedPatternId == patternData.id) {
                        val patternBars = AppRepository.getPatternContentBars(patternData.id)
                        tvArrangerStatus.text = "Renamed Pattern to: $newName (${patternBars} bar(s))"
                    }
                    Toast.makeText(this, "Renamed", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(UiText.get(this,"cancel", "Cancel"), null)
            .show()
    }

    private fun deletePattern(patternId: String) {
        // The name is read before deletion, because it is needed for the messages after the
        // pattern is gone.
        val patternName = AppRepository.getPatternName(patternId)
        AppRepository.deletePattern(patternId)
        // Clips are reloaded from the repository after the pattern is removed, so the arranger
        // shows the repository's clip list, and a running song drops them.
        arrangerView.clips = AppRepository.getArrangerClipsCopy()
        if (isPlaying) refreshTransportLoopRange()

        if (selectedPatternId == patternId) {
            selectedPatternId = null
            listPatterns.clearChoices()
            arrangerView.selectedPatternId = null
        }

        refreshPatternList()

        // After deleting the selected pattern, the first remaining pattern becomes selected.
        if (selectedPatternId == null && AppRepository.patterns.isNotEmpty()) {
            selectPatternByIndex(0)
        }

        tvArrangerStatus.text = UiText.format(this,"deleted_pattern", patternName)
        Toast.makeText(this, "Deleted: $patternName", Toast.LENGTH_SHORT).show()
    }

    private fun showTrackHeaderMenu(trackIndex: Int) {
        // Item order fixes the which values below: 0 copy, 1 rename, 2 delete.
        val items = arrayOf(UiText.get(this,"copy", "Copy"), UiText.get(this,"rename", "Rename"), UiText.get(this,"delete", "Delete"))
        val trackName = AppRepository.getTrackName(trackIndex)
        AlertDialog.Builder(this)
            .setTitle(trackName)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> {
                        // The arranger duplicates its row first. The repository copy happens only
                        // if that returned a valid index, so both track lists stay the same
                        // length.
                        val newTrackIndex = arrangerView.duplicateTrack(trackIndex)
                        if (newTrackIndex >= 0) {
                            AppRepository.copyTrack(trackIndex)
                            syncArrangerChromeGeometry()
                            tvArrangerStatus.text = UiText.format(this,"track_copied", AppRepository.getTrackName(newTrackIndex))
                        }
                    }
                    1 -> {
                        showRenameTrackDialog(trackIndex)
                    }
                    2 -> {
                        // The arranger refuses to delete its last track and returns false, which
                        // leads to the toast below. The name is read before the repository deletes
                        // the track.
                        val deleted = arrangerView.deleteTrack(trackIndex)
                        if (deleted) {
                            val deletedName = AppRepository.getTrackName(trackIndex)
                            AppRepository.deleteTrack(trackIndex)
                            if (isPlaying) refreshTransportLoopRange()
                            syncArrangerChromeGeometry()
                            tvArrangerStatus.text = UiText.format(this,"track_deleted", deletedName)
                        } else {
                            Toast.makeText(this, UiText.get(this,"at_least_one_track", "At least one track must remain"), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            .setNegativeButton(UiText.get(this,"cancel", "Cancel"), null)
            .show()
    }

    private fun showRenameTrackDialog(trackIndex: Int) {
        val input = EditText(this).apply {
            setText(AppRepository.getTrackName(trackIndex))
        }

        AlertDialog.Builder(this)
            .setTitle(UiText.get(this,"rename_track", "Rename Track"))
            .setView(input)
            .setPositiveButton(UiText.get(this,"ok", "OK")) { _, _ ->
                val newName = input.text.toString().trim().ifEmpty { AppRepository.getTrackName(trackIndex) }
                AppRepository.renameTrack(trackIndex, newName)
                arrangerTrackHeader.trackNames = AppRepository.getTrackNamesCopy()
                // Redraws the grid, which fetches track names through trackNameProvider.
                arrangerView.invalidate()
                tvArrangerStatus.text = UiText.format(this,"track_renamed", newName)
            }
            .setNegativeButton(UiText.get(this,"cancel", "Cancel"), null)
            .show()
    }


    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Re-applied whenever the window regains focus, since dialogs and other windows can bring
        // the system bars back.
        if (hasFocus) ImmersiveMode.apply(this)
    }

    private fun updateArrangerSnapButton() {
        // The stored snap name is resolved on every call and pushed into the button label, the
        // arranger and the timeline header, keeping all three on the same resolution.
        btnArrangerSnap.text = "${UiText.get(this,"snap_label", "Snap")}: ${SnapResolution.fromName(AppRepository.arrangerSnapMode).label}"
        arrangerView.setSnapMode(SnapResolution.fromName(AppRepository.arrangerSnapMode))
        arrangerTimelineHeader.snapMode = SnapResolution.fromName(AppRepository.arrangerSnapMode)
    }

    private fun showArrangerSnapDialog() {
        val options = SnapResolution.arrangerOptions()
        val names = options.map { it.label }.toTypedArray()
        // An unknown stored name pre-checks the first option.
        val checked = options.indexOfFirst { it.storageName == AppRepository.arrangerSnapMode }.let { if (it < 0) 0 else it }
        AlertDialog.Builder(this)
            .setTitle(UiText.get(this,"snap_label", "Snap"))
            .setSingleChoiceItems(names, checked) { dialog, which ->
                AppRepository.arrangerSnapMode = options[which].storageName
                updateArrangerSnapButton()
                dialog.dismiss()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Wraps any position, including negative ones, into 0 up to totalSteps. Example: -10 in a
     * 4096-step loop gives -10 from the remainder, which becomes 4086. A non-positive loop length
     * yields 0.
     */
    private fun normalizeStep(position: Float, totalSteps: Int): Float {
        if (totalSteps <= 0) return 0f
        var wrapped = position % totalSteps.toFloat()
        if (wrapped < 0f) wrapped += totalSteps.toFloat()
        return wrapped
    }
}
