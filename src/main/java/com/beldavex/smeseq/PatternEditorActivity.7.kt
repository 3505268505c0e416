package com.beldavex.smeseq

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.comparisons.compareBy
import kotlin.math.roundToLong

class PatternEditorActivity : AppCompatActivity() {

    private lateinit var pattern: PatternData

    private lateinit var toolbarNormal: LinearLayout
    private lateinit var toolbarSelection: LinearLayout
    private lateinit var toolbarController: LinearLayout
    private lateinit var btnSelectionPaste: Button
    private var btnSelectionSelectAll: Button? = null
    private lateinit var pianoRollTimelineHeader: PianoRollTimelineHeaderView
    private lateinit var pianoRollView: PianoRollView
    private lateinit var velocityEditorView: VelocityEditorView
    private lateinit var controllerOverlay: FrameLayoutIntercept
    private lateinit var tvEditorStatus: TextView

    private var noteSelectionToolbarVisible = false
    private var controllerModeActive = false
    private var controllerSelectionToolbarVisible = false
    private var noteSelectionHasPaste = false
    private var controllerSelectionHasPaste = false
    private var playheadStep = 0f
    private var isPlaying = false

    private val handler = Handler(Looper.getMainLooper())
    private var transportThread: Thread? = null
    @Volatile private var transportGeneration = 0
    @Volatile private var transportStartStep = 0f
    @Volatile private var transportLoopSteps = 1024
    @Volatile private var transportStartTimeNs = 0L
    @Volatile private var transportStepDurationNs = 1L

    private fun buildPopupAction(layout: LinearLayout, activity: PatternEditorActivity, label: String, enabled: Boolean, action: () -> Unit) {
        val view = TextView(activity).apply {
            text = label
            textSize = 20f
            setTextColor(if (enabled) 0xFFFFFFFF.toInt() else 0xFF666666.toInt())
            alpha = if (enabled) 1f else 0.5f
            setOnClickListener {
                // A disabled action does nothing and leaves the popup open.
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
        // Controller mode takes priority over note selection when choosing which toolbar to show.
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
        val activeController = controllerModeActive && controllerSelectionToolbarVisible
        val activeNotes = !controllerModeActive && noteSelectionToolbarVisible
        // Paste appears only when the active selection mode has something to paste.
        btnSelectionPaste.visibility = if ((activeController && controllerSelectionHasPaste) || (activeNotes && noteSelectionHasPaste)) View.VISIBLE else View.GONE
        btnSelectionSelectAll?.visibility = if (activeController) View.GONE else View.VISIBLE
    }

    private fun startTransport() {
        restartTransportFrom(playheadStep, announce = true)
    }

    private fun restartTransportFrom(startStep: Float, announce: Boolean = false) {
        AppRuntimeBootstrap.ensureReady(applicationContext)
        stopTransportThread(resetPlayhead = false, updateUi = false)
        // The loop is never shorter than 1024 steps, e.g. a playbackEndStep of 512 still loops at
        // 1024, while 2048 stays 2048.
        val loopSteps = pianoRollView.playbackEndStep.coerceAtLeast(1024)
        // A start outside [0, loopSteps) restarts from step 0 instead of being clamped to the end.
        val safeStartStep = if (startStep >= 0f && startStep < loopSteps) startStep.coerceAtLeast(0f) else 0f
        val stepDurationNs = computeStepDurationNs(AppRepository.getBpm())
        // The generation is bumped again after the stop so that it moves past every earlier run
        // before the new timing fields are set.
        transportGeneration++
        transportLoopSteps = loopSteps
        transportStartStep = safeStartStep
        transportStepDurationNs = stepDurationNs
        transportStartTimeNs = System.nanoTime()
        playheadStep = safeStartStep
        pianoRollView.playheadStep = playheadStep
        pianoRollTimelineHeader.playheadStep = playheadStep
        AppAudioEngine.stopScheduledPattern()
        AppAudioEngine.startScheduledPattern(pattern, safeStartStep, loopSteps, stepDurationNs)
        isPlaying = true
        updateTransportUi()
        // Removing the runnable before posting keeps only one playhead tick running.
        handler.removeCallbacks(playheadUiRunnable)
        handler.post(playheadUiRunnable)
        if (announce) {
            tvEditorStatus.text = "Pattern playback started (straight clock)"
        }
    }

    private fun pauseTransport() {
        stopTransportThread(resetPlayhead = false, updateUi = true)
        AppAudioEngine.stopScheduledPattern()
        updateTransportUi()
        tvEditorStatus.text = "Pattern playback paused"
    }

    private fun stopTransport() {
        stopTransportThread(resetPlayhead = true, updateUi = true)
        AppAudioEngine.stopScheduledPattern()
        updateTransportUi()
    }

    private fun stopTransportThread(resetPlayhead: Boolean, updateUi: Boolean) {
        isPlaying = false
        // Bumping the generation marks any loop holding the old value as stale.
        transportGeneration++
        val th = transportThread
        transportThread = null
        th?.interrupt()
        // Joining the current thread would only wait out the full timeout, so that case is
        // skipped. The 120 ms bound keeps the caller from blocking for long.
        if (th != null && th !== Thread.currentThread()) {
            try {
                th.join(120)
            } catch (e: InterruptedException) {
                // Restores the interrupt flag that the caught exception cleared.
                Thread.currentThread().interrupt()
            }
        }
        if (updateUi) {
            handler.removeCallbacks(playheadUiRunnable)
        }
        if (resetPlayhead) {
            playheadStep = 0f
            pianoRollView.playheadStep = playheadStep
            pianoRollTimelineHeader.playheadStep = playheadStep
        }
    }

    /**
     * Plays events from startStep to the loop end, then loops from step 0. It returns when a wait
     * is cut short for this generation, or after handing a tempo change back to the main thread.
     */
    private fun runTransportLoop(generation: Int, startStep: Float, loopSteps: Int, stepDurationNs: Long) {
        if (loopSteps <= 0 || stepDurationNs <= 0L) return
        var generation = generation
        var startStep = startStep
        val baseEvents = buildPlaybackEvents(loopSteps)
        val loopDurationNs = loopSteps.toLong() * stepDurationNs
        var beatOriginNs = transportStartTimeNs
        while (shouldKeepTransportRunning(generation)) {
            val loopEvents = when {
                startStep <= 0f -> baseEvents
                else -> baseEvents.filter { it.step >= startStep }
            }
            for (event in loopEvents) {
                val stepOffset = (event.step.toDouble() - startStep).coerceAtLeast(0.0)
                val eventDeadline = beatOriginNs + (stepOffset * stepDurationNs).roundToLong()
                // A false result means the wait ended early for this generation, so the loop exits
                // without sending the event.
                if (!waitUntil(eventDeadline, generation)) return
                dispatchPlaybackEvent(event)
            }
            // Time left to the loop boundary, e.g. loopSteps 1024 and startStep 1000 give a
            // 24-step tail.
            val tailSteps = (loopSteps.toDouble() - startStep.toDouble()).coerceAtLeast(0.0)
            val loopEndNs = beatOriginNs + (tailSteps * stepDurationNs.toDouble()).roundToLong()
            if (!waitUntil(loopEndNs, generation)) return
            // Notes that end past loopSteps get no note-off event, so this silences anything still
            // sounding at the boundary.
            AppAudioEngine.panic()
            // Next pass starts at step 0, so the origin moves by the part of the loop just played.
            beatOriginNs += loopDurationNs - (startStep.toDouble() * stepDurationNs.toDouble()).roundToLong()
            val freshStepDurationNs = computeStepDurationNs(AppRepository.getBpm())
            // The new duration is compared with the one this run started with. The loop stops here
            // rather than retiming in place.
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

    private fun buildPlaybackEvents(loopSteps: Int): List<PlaybackEvent> {
        val events = mutableListOf<PlaybackEvent>()
        for (note in pattern.notes) {
            // Out-of-range starts are clamped into the loop, e.g. step 2000 in a 1024-step loop
            // sounds at 1023, and a negative start sounds at 0.
            val startStep = note.startStep.coerceIn(0, loopSteps - 1)
            events += PlaybackEvent(startStep, note.id, note.pitch, note.velocity, true)
            val endStep = note.startStep + note.lengthSteps
            // A note-off is emitted only when the note ends inside the loop. A zero-length note at
            // step 0 (endStep 0) gets none.
            if (endStep in 1..loopSteps) {
                events += PlaybackEvent(endStep, note.id, note.pitch, note.velocity, false)
            }
        }
        // At equal steps, note-offs (0) sort before note-ons (1), so a note ending where another
        // starts is released first. Pitch and id make the order deterministic.
        return events.sortedWith(compareBy<PlaybackEvent>({ it.step }, { if (it.isNoteOn) 1 else 0 }, { it.pitch }, { it.noteId }))
    }

    private fun dispatchPlaybackEvent(event: PlaybackEvent) {
        val note = pattern.notes.firstOrNull { it.id == event.noteId }
        val token = playbackToken(event.noteId)
        if (event.isNoteOn) {
            // A note deleted since the event list was built is not started, but its note-off still
            // goes out.
            if (note != null) triggerNoteOn(note, token)
        } else {
            for (spec in currentPlaybackSpecs()) {
                // One note-off is sent per current playback channel, keyed as "token:channelId".
                AppAudioEngine.noteOff("$token:${spec.channelId}")
            }
        }
    }

    private val playheadUiRunnable = object : Runnable {
        override fun run() {
            if (isPlaying && !Thread.currentThread().isInterrupted) {
                val now = System.nanoTime()
                val elapsed = (now - transportStartTimeNs).coerceAtLeast(0L)
                val stepFromStart = elapsed / transportStepDurationNs.toDouble()
                val absoluteStep = (transportStartStep.toDouble() + stepFromStart).toFloat()
                // Wraps the playhead into the loop, e.g. start 1000, 50 steps elapsed, loop 1024
                // gives 1050 % 1024 = 26.
                val localStep = absoluteStep % transportLoopSteps
                playheadStep = localStep
                pianoRollView.playheadStep = localStep
                pianoRollTimelineHeader.playheadStep = localStep
                // The runnable re-posts itself about every 16 ms, and rescheduling stops once
                // isPlaying is false.
                handler.postDelayed(this, 16L)
            }
        }
    }
}
