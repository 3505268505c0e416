/*
 * A small software synthesizer and step sequencer that renders oscillator voices into 16-bit
 * stereo PCM and streams it to an AudioTrack. The render thread pulls 256-frame buffers from
 * renderInto, which mixes the shared voice list. The transport thread turns elapsed wall-clock
 * time into a position in a looping timeline and fires note-on and note-off events from prebuilt,
 * step-sorted lists. Both threads and the public note calls change voices and the loaded routing
 * fields only under stateLock. Audio is heard only after ensureInitialized has created the track
 * and the render thread.
 */
package com.beldavex.smeseq

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.os.Process
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin

object AppPlaybackEngine {
    /**
     * Result of flattening a project's arranger clips: events sorted by step, plus a loop length
     * rounded up to a multiple of 1024 steps and never shorter than one bar.
     */
    private data class SongPlan(
        val events: List<SequenceEvent>,
        val loopSteps: Int
    )

    /**
     * One timed note edge, with step counted from the loop start. The bank, program, patch
     * settings and soundfont path are copied into the event when it is built, so a later change to
     * the pattern does not reach an already started loop.
     */
    private data class SequenceEvent(
        val step: Int,
        val isNoteOn: Boolean,
        val pitch: Int,
        val velocity: Int,
        val bank: Int,
        val program: Int,
        val patchSettings: PatchSettingsData,
        val soundfontPath: String?
    )

    /**
     * Guards voices and the loaded* fields. The render thread holds it for a whole buffer, so a
     * note call can wait up to one buffer. transportRunning and transportThread are not guarded by
     * it.
     */
    private val stateLock = Any()
    private val mainHandler = Handler(Looper.getMainLooper())
    private const val DEFAULT_SAMPLE_RATE = 48_000
    /**
     * Frames per render pass, written as 512 interleaved shorts; at 48000 Hz one pass is about 5.3
     * ms of audio.
     */
    private const val BUFFER_FRAMES = 256
    private const val PREVIEW_DURATION_MS = 350L

    /**
     * Replaced once in ensureInitialized. Each voice's phase increment is computed from the value
     * at the moment the voice is created.
     */
    private var sampleRate = DEFAULT_SAMPLE_RATE
    private var audioTrack: AudioTrack? = null
    private var renderThread: Thread? = null
    private var transportThread: Thread? = null
    private var renderRunning = false
    private var transportRunning = false

    private var loadedSoundfontPath: String? = null
    private var loadedBank: Int = 0
    private var loadedProgram: Int = 0

    /**
     * Voices are appended at note-on, marked released by noteOff, and removed by renderInto only
     * after their gain has decayed.
     */
    private val voices = mutableListOf<Voice>()

    /**
     * Only the first call does any work. Once the track exists, the sample rate stays fixed and
     * later calls return at once.
     */
    fun ensureInitialized(context: Context) {
        synchronized(stateLock) {
            if (audioTrack != null) return
            sampleRate = resolveSampleRate(context)
            createAndStartAudioTrack()
        }
    }

    /**
     * Stores the path under the lock. Any later noteOn or dispatched note-on event overwrites it
     * with that note's own routing.
     */
    fun loadSoundfont(path: String?) {
        synchronized(stateLock) {
            loadedSoundfontPath = path
        }
    }

    fun selectPreset(bank: Int, program: Int) {
        synchronized(stateLock) {
            loadedBank = bank
            loadedProgram = program
        }
    }

    /**
     * The note-off is posted to the main looper after durationMs. It releases whichever unreleased
     * voice of this pitch is newest at that moment.
     */
    fun previewNote(
        pattern: PatternData,
        pitch: Int,
        velocity: Int,
        durationMs: Long = PREVIEW_DURATION_MS
    ) {
        applyPatternRouting(pattern)
        noteOn(pattern, pitch, velocity)
        mainHandler.postDelayed({
            noteOff(pitch)
        }, durationMs)
    }

    /**
     * Every call adds a new voice, even when the same pitch is already sounding. Each voice needs
     * a matching noteOff.
     */
    fun noteOn(pattern: PatternData, pitch: Int, velocity: Int) {
        synchronized(stateLock) {
            applyPatternRoutingLocked(pattern)
            voices += createVoice(pattern.patchSettings, pattern.selectedProgram, pitch, velocity)
        }
    }

    /**
     * Searches newest first and releases at most one voice per call. The voice is not removed
     * here; renderInto fades it out and drops it later.
     */
    fun noteOff(pitch: Int) {
        synchronized(stateLock) {
            voices.asReversed().firstOrNull { it.pitch == pitch && !it.released }?.let {
                it.released = true
            }
        }
    }

    /**
     * Drops all voices at once, with no release fade.
     */
    fun panic() {
        synchronized(stateLock) {
            voices.clear()
        }
    }

    /**
     * Clearing transportThread alone already ends the old loop through its identity check. The
     * interrupt wakes it from sleep so it exits without waiting out the 2 ms.
     */
    fun stopTransport() {
        transportRunning = false
        transportThread?.interrupt()
        transportThread = null
        panic()
    }

    /**
     * The pattern loop length is the end of the last note, rounded up to a multiple of 1024 steps.
     */
    fun startPatternLoop(pattern: PatternData, bpm: Int, startStep: Int = 0) {
        val events = buildPatternEvents(pattern)
        startTransportInternal(events, loopSteps = computePatternLoopSteps(pattern), bpm = bpm, startStep = startStep)
    }

    /**
     * startBar is converted to steps here. startTransportInternal then wraps it into the loop, so
     * a start past the end begins partway through instead.
     */
    fun startSongLoop(project: ProjectData, bpm: Int, startBar: Int = 0) {
        val songPlan = buildSongPlan(project)
        val loopSteps = songPlan.loopSteps.coerceAtLeast(Timing.STEPS_PER_BAR)
        val startStep = startBar * Timing.STEPS_PER_BAR
        startTransportInternal(songPlan.events, loopSteps, bpm, startStep)
    }

    /**
     * Always stops the current transport first, so an empty event list leaves silence rather than
     * the old loop. Step length is 60 / bpm seconds per beat divided by STEPS_PER_BEAT. A negative
     * startStep is clamped to 0 and then wrapped by loopSteps.
     */
    private fun startTransportInternal(events: List<SequenceEvent>, loopSteps: Int, bpm: Int, startStep: Int) {
        stopTransport()
        if (events.isEmpty()) return
        val stepDurationSec = 60.0 / bpm.toDouble() / Timing.STEPS_PER_BEAT
        val loopSeconds = loopSteps * stepDurationSec
        val startSeconds = (startStep.coerceAtLeast(0) % loopSteps) * stepDurationSec
        val thread = Thread(
            {
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
                // The anchor is back-dated by startSeconds, so the first computed position equals
                // the requested start.
                val anchorNs = System.nanoTime() - (startSeconds * 1_000_000_000).toLong()
                var lastSeconds = startSeconds
                // The identity check lets a newer start retire this thread even if it has not yet
                // seen the interrupt.
                while (transportRunning && Thread.currentThread() === transportThread) {
                    val nowNs = System.nanoTime()
                    // Takes the elapsed seconds modulo the loop length; the second modulo keeps
                    // the result in [0, loopSeconds).
                    val currentSeconds = ((nowNs - anchorNs) / 1_000_000_000.0 % loopSeconds + loopSeconds) % loopSeconds
                    if (currentSeconds < lastSeconds) {
                        // The loop wrapped: finish the previous pass, then start over from zero.
                        dispatchEvents(events, lastSeconds, loopSeconds, stepDurationSec)
                        // Clears voices at every wrap. A note-off whose step equals loopSteps
                        // falls at exactly loopSeconds, is never dispatched, and is silenced here
                        // instead.
                        panic()
                        dispatchEvents(events, 0.0, currentSeconds, stepDurationSec)
                    } else {
                        // On the first pass lastSeconds equals startSeconds, so events at the
                        // start position fire too.
                        dispatchEvents(events, lastSeconds, currentSeconds, stepDurationSec)
                    }
                    lastSeconds = currentSeconds
                    try {
                        // The 2 ms sleep sets the timing grain. Events can fire up to one sleep
                        // late, plus thread scheduling delay.
                        Thread.sleep(2)
                    } catch (_: InterruptedException) {
                        break
                    }
                }
                panic()
            },
            "SMESeq-Transport"
        )
        // Both fields are set before start, or the new thread would fail its loop condition and
        // exit at once.
        transportRunning = true
        transportThread = thread
        thread.start()
    }

    /**
     * Scans every event on each call, so the cost grows with the event count. A note-on writes
     * that event's routing and adds a voice directly under the lock, because noteOn needs a
     * PatternData.
     */
    private fun dispatchEvents(
        events: List<SequenceEvent>,
        fromSeconds: Double,
        toSeconds: Double,
        stepDurationSeconds: Double
    ) {
        // An empty or backward window fires nothing.
        if (toSeconds <= fromSeconds) return
        events.forEach { event ->
            val eventSeconds = event.step * stepDurationSeconds
            // Events fire when their time falls in [from, to). Consecutive windows share only an
            // endpoint, so each event fires once per pass, and an event at the start fires too.
            if (eventSeconds >= fromSeconds && eventSeconds < toSeconds) {
                if (event.isNoteOn) {
                    synchronized(stateLock) {
                        loadedSoundfontPath = event.soundfontPath
                        loadedBank = event.bank
                        loadedProgram = event.program
                        voices += createVoice(event.patchSettings, event.program, event.pitch, event.velocity)
                    }
                } else {
                    noteOff(event.pitch)
                }
            }
        }
    }

    private fun applyPatternRouting(pattern: PatternData) {
        synchronized(stateLock) {
            applyPatternRoutingLocked(pattern)
        }
    }

    /**
     * The caller must already hold stateLock.
     */
    private fun applyPatternRoutingLocked(pattern: PatternData) {
        loadedSoundfontPath = AppRepository.getResolvedSoundfontPath(pattern.selectedSoundfontId)
        loadedBank = pattern.selectedBank
        loadedProgram = pattern.selectedProgram
    }

    /**
     * The floor of BUFFER_FRAMES * 4 bytes is one pass: 256 frames × 2 channels × 2 bytes. It also
     * replaces a negative error code from getMinBufferSize, and the buffer is then raised to at
     * least 4096 bytes.
     */
    private fun createAndStartAudioTrack() {
        val minBuffer = AudioTrack.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_16BIT
        ).coerceAtLeast(BUFFER_FRAMES * 4)
        val bufferBytes = maxOf(minBuffer, 4096)
        audioTrack = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(bufferBytes)
            .build()
        // The track is already playing before the render loop starts writing.
        audioTrack?.play()
        renderRunning = true
        renderThread = Thread(
            {
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
                val buffer = ShortArray(BUFFER_FRAMES * 2)
                while (renderRunning && Thread.currentThread() === renderThread) {
                    renderInto(buffer, BUFFER_FRAMES)
                    // In stream mode this write blocks until there is room, so the audio device
                    // paces the render loop.
                    audioTrack?.write(buffer, 0, buffer.size)
                }
            },
            "SMESeq-AudioRender"
        )
        renderThread?.start()
    }

    /**
     * Sums all voices per frame without normalising, then hard-clips each channel to [-1, 1]
     * before scaling to 16-bit.
     */
    private fun renderInto(buffer: ShortArray, frames: Int) {
        synchronized(stateLock) {
            var index = 0
            repeat(frames) {
                var left = 0.0
                var right = 0.0
                val iterator = voices.iterator()
                while (iterator.hasNext()) {
                    val voice = iterator.next()
                    val sample = waveformSample(voice.waveform, voice.phase) * voice.currentGain
                    left += voice.panLeft * sample
                    right += sample * voice.panRight
                    voice.phase += voice.phaseInc
                    // Keeps phase inside [0, 1) as cycles, which waveformSample expects.
                    if (voice.phase >= 1.0) voice.phase -= floor(voice.phase)
                    if (voice.released) {
                        // Release decays the gain per frame. From the full gain of 0.18, reaching
                        // 0.0005 takes about 733 frames, roughly 15 ms at 48000 Hz. Unreleased
                        // voices keep a constant gain.
                        voice.currentGain *= 0.992
                        if (voice.currentGain < 0.0005) {
                            iterator.remove()
                        }
                    }
                }
                val leftPcm = (left.coerceIn(-1.0, 1.0) * 32767.0).toInt().toShort()
                val rightPcm = (right.coerceIn(-1.0, 1.0) * 32767.0).toInt().toShort()
                buffer[index++] = leftPcm
                buffer[index++] = rightPcm
            }
        }
    }

    /**
     * Phase is in cycles, in [0, 1). TRIANGLE is -1 at phase 0 and 1 at 0.5. SAW rises from 0
     * toward 1, jumps to -1 at 0.5, and climbs back to 0 at 1.
     */
    private fun waveformSample(waveform: Waveform, phase: Double): Double = when (waveform) {
        Waveform.SINE -> sin(phase * 2.0 * PI)
        Waveform.TRIANGLE -> abs((phase - floor(0.5 + phase)) * 2.0) * 2.0 - 1.0
        Waveform.SAW -> (phase - floor(0.5 + phase)) * 2.0
        Waveform.SQUARE -> if (phase < 0.5) 1.0 else -1.0
    }

    private fun createVoice(
        patchSettings: PatchSettingsData,
        program: Int,
        pitch: Int,
        velocity: Int
    ): Voice {
        // Uses MIDI numbering with pitch 69 at 440 Hz, giving cycles per sample. For example,
        // pitch 81 is 880 Hz, which at 48000 Hz gives an increment of about 0.0183.
        val phaseInc = 2.0.pow((pitch - 69) / 12.0) * 440.0 / sampleRate
        val patchGain = patchSettings.level.coerceIn(0, 127) / 127.0
        val velocityGain = velocity.coerceIn(0, 127) / 127.0
        // With level and velocity both at 127 the gain is 0.18. Several voices can still sum past
        // full scale and be clipped.
        val gain = patchGain * 0.18 * velocityGain
        // Linear pan: 0 gives 0.5 on each side. Pan 32 maps to 0.5, which gives left 0.25 and
        // right 0.75.
        val pan = (patchSettings.pan.coerceIn(-64, 64) / 64.0).coerceIn(-1.0, 1.0)
        val left = (1.0 - pan) * 0.5
        val right = (pan + 1.0) * 0.5
        return Voice(
            pitch = pitch,
            phase = 0.0,
            phaseInc = phaseInc,
            currentGain = gain,
            panLeft = left,
            panRight = right,
            waveform = waveformForProgram(program)
        )
    }

    /**
     * mod keeps the result non-negative, so program -1 maps to SQUARE.
     */
    private fun waveformForProgram(program: Int): Waveform = when (program.mod(4)) {
        0 -> Waveform.SINE
        1 -> Waveform.TRIANGLE
        2 -> Waveform.SAW
        else -> Waveform.SQUARE
    }

    /**
     * Falls back to 48000 when the property is missing or not numeric. A reported rate below 22050
     * is raised to 22050.
     */
    private fun resolveSampleRate(context: Context): Int {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        val outputRate = audioManager?.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)?.toIntOrNull()
        return outputRate?.coerceAtLeast(22_050) ?: DEFAULT_SAMPLE_RATE
    }

    private fun computePatternLoopSteps(pattern: PatternData): Int {
        if (pattern.notes.isEmpty()) return Timing.STEPS_PER_BAR
        var maxStep = 0
        pattern.notes.forEach { maxStep = maxOf(maxStep, it.startStep + it.lengthSteps) }
        // Rounds up to the next multiple of 1024. For example, a last note ending at step 1500
        // gives 2048, and an end of 0 gives 0, which is then raised to one bar.
        val loopSteps = ((maxStep + 1023) / 1024) * 1024
        return loopSteps.coerceAtLeast(Timing.STEPS_PER_BAR)
    }

    /**
     * Each note becomes an on at its start and an off at start plus length. sortedBy is stable, so
     * events on the same step keep their list order.
     */
    private fun buildPatternEvents(pattern: PatternData): List<SequenceEvent> {
        val soundfontPath = AppRepository.getResolvedSoundfontPath(pattern.selectedSoundfontId)
        return pattern.notes
            .flatMap { note ->
                listOf(
                    SequenceEvent(note.startStep, true, note.pitch, note.velocity, pattern.selectedBank, pattern.selectedProgram, pattern.patchSettings.copy(), soundfontPath),
                    SequenceEvent(note.startStep + note.lengthSteps, false, note.pitch, note.velocity, pattern.selectedBank, pattern.selectedProgram, pattern.patchSettings.copy(), soundfontPath)
                )
            }
            .sortedBy { it.step }
    }

    private fun buildSongPlan(project: ProjectData): SongPlan {
        val patternsById = project.patterns.associateBy { it.id }
        val soundfontsById = project.soundfonts.associateBy { it.id }
        val song = mutableListOf<SequenceEvent>()
        var songEndStep = Timing.STEPS_PER_BAR

        project.arrangerClips.forEach { clip ->
            val pattern = patternsById[clip.patternId] ?: return@forEach
            // A null soundfont id selects the bundled default. An id not found in the project
            // gives a null path.
            val soundfontPath = if (pattern.selectedSoundfontId == null) {
                AppRepository.getBundledDefaultSoundfontPath()
            } else {
                soundfontsById[pattern.selectedSoundfontId]?.localPath
            }
            val clipStartStep = clip.resolvedStartStep()
            val clipOffsetSteps = clip.resolvedOffsetSteps()
            // The clip length defaults to the pattern's visible bars. clipOffsetSteps is a
            // position within the pattern's repeating content.
            val clipLengthSteps = clip.resolvedLengthSteps(pattern.visibleBars * Timing.STEPS_PER_BAR)
            val repeatedStepsPerCycle = patternCycleLengthSteps(pattern)
            if (clipLengthSteps > 0 && repeatedStepsPerCycle > 0) {
                val clipEndStep = clipOffsetSteps + clipLengthSteps
                var cycleStart = clipOffsetSteps
                // Walk the clip one pattern cycle at a time, clipping notes to each window.
                while (cycleStart < clipEndStep) {
                    val cycleIndex = cycleStart / repeatedStepsPerCycle
                    val cycleOrigin = cycleIndex * repeatedStepsPerCycle
                    val cycleEnd = minOf(clipEndStep, cycleOrigin + repeatedStepsPerCycle)
                    val localCycleStart = cycleStart - clipOffsetSteps
                    pattern.notes.forEach { note ->
                        val noteStart = cycleOrigin + note.startStep
                        // Zero-length notes last one step here, unlike in buildPatternEvents.
                        val noteEnd = noteStart + note.lengthSteps.coerceAtLeast(1)
                        val clippedStart = maxOf(noteStart, cycleStart)
                        val clippedEnd = minOf(noteEnd, cycleEnd)
                        // A note that does not overlap the window, such as one starting past the
                        // cycle length, is skipped.
                        if (clippedEnd > clippedStart) {
                            val songStart = clipStartStep + localCycleStart + (clippedStart - cycleStart)
                            song += SequenceEvent(songStart, true, note.pitch, note.velocity, pattern.selectedBank, pattern.selectedProgram, pattern.patchSettings.copy(), soundfontPath)
                            song += SequenceEvent(songStart + (clippedEnd - clippedStart), false, note.pitch, note.velocity, pattern.selectedBank, pattern.selectedProgram, pattern.patchSettings.copy(), soundfontPath)
                            songEndStep = maxOf(songEndStep, songStart + (clippedEnd - clippedStart))
                        }
                    }
                    cycleStart = cycleEnd
                }
            }
            // The loop end covers the whole clip, so a clip's trailing silence also lengthens the
            // song loop.
            songEndStep = maxOf(songEndStep, clipStartStep + clipLengthSteps)
        }
        val loopSteps = ((songEndStep + 1023) / 1024) * 1024
        return SongPlan(
            events = song.sortedBy { it.step },
            loopSteps = loopSteps.coerceAtLeast(Timing.STEPS_PER_BAR)
        )
    }

    /**
     * The cycle is never shorter than one bar, so the window walk always moves forward.
     */
    private fun patternCycleLengthSteps(pattern: PatternData): Int =
        AppRepository.getPatternContentSteps(pattern).coerceAtLeast(Timing.STEPS_PER_BAR)

    /**
     * Walks the same windows as the inline loop in buildSongPlan, ending each window at the next
     * multiple of the cycle length. Here cycleIndex counts windows from 0, whereas buildSongPlan's
     * cycleIndex is the absolute cycle number in pattern time.
     */
    private fun forEachLoopedClipWindow(
        clipOffsetSteps: Int,
        clipLengthSteps: Int,
        cycleLengthSteps: Int,
        block: (
            cycleIndex: Int,
            windowStart: Int,
            windowEnd: Int,
            localWindowStart: Int
        ) -> Unit
    ) {
        // Nothing is visited for a non-positive length or cycle.
        if (clipLengthSteps <= 0 || cycleLengthSteps <= 0) return
        val clipEndStep = clipOffsetSteps + clipLengthSteps
        var cycleIndex = 0
        var windowStart = clipOffsetSteps
        while (windowStart < clipEndStep) {
            val windowEnd = minOf(clipEndStep, ((windowStart / cycleLengthSteps) * cycleLengthSteps) + cycleLengthSteps)
            block(cycleIndex, windowStart, windowEnd, windowStart - clipOffsetSteps)
            cycleIndex += 1
            windowStart = windowEnd
        }
    }

    /**
     * phase, currentGain and released change only under stateLock, from renderInto and noteOff.
     * The voice keeps its pitch so noteOff can find it.
     */
    private data class Voice(
        val pitch: Int,
        var phase: Double,
        val phaseInc: Double,
        var currentGain: Double,
        val panLeft: Double,
        val panRight: Double,
        val waveform: Waveform,
        var released: Boolean = false
    )

    private enum class Waveform {
        SINE,
        TRIANGLE,
        SAW,
        SQUARE
    }
}
