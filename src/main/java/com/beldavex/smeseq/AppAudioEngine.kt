package com.beldavex.smeseq

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Process
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

/**
 * Live sound: notes started by token, previews, and the song and pattern loops scheduled on step
 * time. Everything is rendered block by block through NativeSoundFontEngine, one bus per output
 * (a mixer insert, or master -1), and each bus goes through its output's effects, volume, pan,
 * mute and solo before the master chain.
 */
object AppAudioEngine {
    private const val SAMPLE_RATE = 48_000
    private const val BLOCK_FRAMES = 256
    private const val MASTER = -1
    private const val PITCH_BEND_SUBSTEPS = 16
    private const val PITCH_BEND_RANGE_SEMITONES = 2f
    /**
     * How far rendering may run ahead of the clock; on a device the blocking write keeps it
     * closer than that.
     */
    private const val MAX_AHEAD_NS = 60_000_000L

    private class OutputMix(val leftGain: Float, val rightGain: Float, val effects: List<MixerEffectData>)

    /**
     * At the same step, controllers go before note-offs and note-offs before note-ons.
     */
    private enum class EventKind { CONTROL, PITCH_BEND, NOTE_OFF, NOTE_ON }

    private class LoopEvent(
        val step: Double,
        val kind: EventKind,
        val scope: String,
        val spec: AppRepository.PlaybackChannelSpec,
        val soundfontPath: String,
        val token: String = "",
        val pitch: Int = 0,
        val velocity: Int = 0,
        val controller: Int = 0,
        val value: Int = 0,
        val pan: Int = 0,
        val level: Int = 0,
        val modulation: Int = 0
    )

    private class Loop(
        val isSong: Boolean,
        val events: List<LoopEvent>,
        val loopSteps: Int,
        val framesPerStep: Double,
        var positionSteps: Double
    ) {
        var nextIndex = events.indexOfFirst { it.step >= positionSteps }.let { if (it < 0) events.size else it }
    }

    private val lock = Any()
    private val fx = MixerFxRuntime(SAMPLE_RATE)
    private val meterLevels = ConcurrentHashMap<Int, Pair<Float, Float>>()
    @Volatile
    private var renderThread: Thread? = null
    private var audioTrack: AudioTrack? = null
    private var loop: Loop? = null
    private var outputs: Map<Int, OutputMix> = emptyMap()
    private var channelOutputs: Map<String, Int> = emptyMap()
    private var bpm = 120
    private val usedOutputs = sortedSetOf(MASTER)
    /**
     * Routes the loops have played on, as (route key, soundfont path), silenced at each wrap and
     * stop.
     */
    private val loopRoutes = mutableSetOf<Pair<String, String>>()
    private val pendingNoteOffs = mutableMapOf<String, Long>()
    private var renderedFrames = 0L
    private var previewCount = 0

    /**
     * Starts the synth, the audio track and the render thread once; false when the native engine
     * is missing.
     */
    fun ensureStarted(): Boolean {
        synchronized(lock) {
            if (renderThread != null) return true
            if (!NativeSoundFontEngine.isAvailable() || !NativeSoundFontEngine.init(SAMPLE_RATE)) return false
            refreshOutputsLocked()
            val bufferBytes = maxOf(
                AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT),
                BLOCK_FRAMES * 4 * 4
            )
            val track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(SAMPLE_RATE)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                        .build()
                )
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(bufferBytes)
                .build()
            track.play()
            audioTrack = track
            renderThread = Thread({ renderLoop(track) }, "SMESeq-AudioEngine").also { it.start() }
            return true
        }
    }

    fun noteOn(
        channelToken: String,
        note: Int,
        velocity: Int,
        program: Int,
        pan: Int,
        level: Int,
        soundfontPath: String?,
        bank: Int,
        patchSettings: PatchSettingsData
    ) {
        if (!ensureStarted()) return
        val path = soundfontPath ?: AppRepository.getBundledDefaultSoundfontPath() ?: return
        synchronized(lock) {
            // Live notes share one route per instrument and are heard through master.
            startNoteLocked(
                MASTER, routeKey(MASTER, "live", "$bank:$program"), channelToken, path, bank, program,
                note, velocity, pan, level, patchSettings.modulation, patchSettings
            )
        }
    }

    fun noteOff(token: String) {
        if (!NativeSoundFontEngine.isAvailable()) return
        synchronized(lock) {
            pendingNoteOffs.remove(token)
            NativeSoundFontEngine.noteOff(token)
        }
    }

    fun previewNote(
        note: Int,
        velocity: Int,
        program: Int,
        pan: Int,
        level: Int,
        durationMs: Long = 350L,
        soundfontPath: String?,
        bankMSB: Int,
        patchSettings: PatchSettingsData
    ) {
        val token = synchronized(lock) { "preview:${previewCount++}" }
        noteOn(token, note, velocity, program, pan, level, soundfontPath, bankMSB, patchSettings)
        synchronized(lock) {
            pendingNoteOffs[token] = renderedFrames + durationMs * SAMPLE_RATE / 1000L
        }
    }

    fun panic() {
        if (!NativeSoundFontEngine.isAvailable()) return
        synchronized(lock) {
            pendingNoteOffs.clear()
            loopRoutes.clear()
            NativeSoundFontEngine.allNotesOff()
        }
    }

    fun startScheduledPattern(pattern: PatternData, startStep: Float, loopSteps: Int, stepDurationNs: Long) {
        startLoop(false, clipEvents("pattern", pattern, 0, 0, loopSteps), startStep, loopSteps, stepDurationNs)
    }

    fun stopScheduledPattern() = stopLoop(isSong = false)

    fun startScheduledSong(
        clips: List<SavedArrangerClipData>,
        patterns: List<PatternData>,
        startStep: Float,
        loopSteps: Int,
        stepDurationNs: Long
    ) {
        val patternById = patterns.associateBy { it.id }
        val events = clips.flatMapIndexed { index, clip ->
            val pattern = patternById[clip.patternId] ?: return@flatMapIndexed emptyList()
            val offset = clip.resolvedOffsetSteps()
            val length = clip.resolvedLengthSteps(pattern.visibleBars * 1024)
            clipEvents("song$index", pattern, clip.resolvedStartStep(), offset, offset + length)
        }
        startLoop(true, events, startStep, loopSteps, stepDurationNs)
    }

    fun stopScheduledSong() = stopLoop(isSong = true)

    /**
     * Re-reads every output's volume, pan, mute, solo and effects, and each channel's output, so
     * the change is heard at once, also in a running loop.
     */
    fun refreshLiveMixerRoutingForOutput(slotIndex: Int) {
        synchronized(lock) {
            refreshOutputsLocked()
        }
    }

    /**
     * Peak levels, 0..1 per side, of the output's last rendered block after its fader.
     */
    fun getMixerMeterLevels(slotIndex: Int): Pair<Float, Float> = meterLevels[slotIndex] ?: (0f to 0f)

    fun shutdown() {
        val thread: Thread?
        synchronized(lock) {
            thread = renderThread
            renderThread = null
            loop = null
            loopRoutes.clear()
            pendingNoteOffs.clear()
        }
        thread?.interrupt()
        thread?.join(500)
        synchronized(lock) {
            audioTrack?.run {
                stop()
                release()
            }
            audioTrack = null
            if (NativeSoundFontEngine.isAvailable()) NativeSoundFontEngine.shutdown()
            fx.clear()
            meterLevels.clear()
        }
    }

    private fun startLoop(isSong: Boolean, events: List<LoopEvent>, startStep: Float, loopSteps: Int, stepDurationNs: Long) {
        if (!ensureStarted()) return
        val sorted = events.sortedWith(compareBy<LoopEvent>({ it.step }, { it.kind.ordinal }))
        synchronized(lock) {
            silenceLoopRoutesLocked()
            refreshOutputsLocked()
            val framesPerStep = stepDurationNs.coerceAtLeast(1L) * SAMPLE_RATE / 1_000_000_000.0
            loop = Loop(isSong, sorted, loopSteps.coerceAtLeast(1), framesPerStep, startStep.toDouble().coerceAtLeast(0.0))
        }
    }

    private fun stopLoop(isSong: Boolean) {
        if (!NativeSoundFontEngine.isAvailable()) return
        synchronized(lock) {
            if (loop?.isSong != isSong) return
            loop = null
            silenceLoopRoutesLocked()
        }
    }

    /**
     * Events of one pattern placed at placeStep, taking its content from fromStep up to toStep.
     * Notes are cut at the window's edges; audio patterns give none.
     */
    private fun clipEvents(scope: String, pattern: PatternData, placeStep: Int, fromStep: Int, toStep: Int): List<LoopEvent> {
        if (pattern.isAudioPattern) return emptyList()
        val events = mutableListOf<LoopEvent>()
        AppRepository.computeLayerPlaybackSpecs(pattern).forEach { spec ->
            val path = spec.resolvedSoundfontPath ?: AppRepository.getBundledDefaultSoundfontPath() ?: return@forEach
            val lanes = spec.controllerLanes
            fun at(step: Double) = placeStep + step - fromStep
            fun laneValueAt(definition: ControllerLaneDefinition, step: Int, fallback: Int) =
                ControllerDefinitions.effectivePlaybackValueAtStep(
                    definition,
                    lanes[ControllerDefinitions.storageIdFor(definition.id)] ?: lanes[definition.id],
                    step.toFloat(),
                    fallback
                )
            val levelDefinition = if (spec.patchSettings.levelCcMode == "CC7") ControllerDefinitions.VOLUME else ControllerDefinitions.EXPRESSION
            spec.notes.forEach { note ->
                val start = maxOf(note.startStep, fromStep)
                val end = minOf(note.startStep + note.lengthSteps.coerceAtLeast(1), toStep)
                if (end <= start) return@forEach
                val token = "$scope:${spec.channelId}:${note.id}"
                events += LoopEvent(
                    at(start.toDouble()), EventKind.NOTE_ON, scope, spec, path, token,
                    pitch = note.pitch.coerceIn(0, 127),
                    velocity = note.velocity.coerceIn(0, 127),
                    pan = laneValueAt(ControllerDefinitions.PAN, start, spec.patchSettings.pan),
                    level = laneValueAt(levelDefinition, start, spec.patchSettings.level),
                    modulation = laneValueAt(ControllerDefinitions.MODULATION, start, spec.patchSettings.modulation)
                )
                events += LoopEvent(at(end.toDouble()), EventKind.NOTE_OFF, scope, spec, path, token)
            }
            lanes.forEach { (laneId, lane) ->
                val definition = ControllerDefinitions.byId(laneId)
                if (definition.isPitchBend) {
                    ControllerDefinitions.sampledPitchBendSubsteps(lane, PITCH_BEND_SUBSTEPS).forEach { sample ->
                        val step = sample.substepIndex.toDouble() / PITCH_BEND_SUBSTEPS
                        if (step >= fromStep && step < toStep) {
                            events += LoopEvent(
                                at(step), EventKind.PITCH_BEND, scope, spec, path,
                                value = ControllerDefinitions.pitchBendRawTo14Bit(sample.rawValue)
                            )
                        }
                    }
                    return@forEach
                }
                val cc = ControllerDefinitions.resolveMidiCc(laneId, spec.patchSettings) ?: return@forEach
                lane.filter { it.step in fromStep until toStep }.forEach { point ->
                    events += LoopEvent(
                        at(point.step.toDouble()), EventKind.CONTROL, scope, spec, path,
                        controller = cc,
                        value = definition.playbackValue(point.value)
                    )
                }
            }
        }
        return events
    }

    private fun routeKey(slotIndex: Int, scope: String, channelId: String) = "bus$slotIndex:$scope:$channelId"

    private fun startNoteLocked(
        slotIndex: Int,
        routeKey: String,
        token: String,
        soundfontPath: String,
        bank: Int,
        program: Int,
        pitch: Int,
        velocity: Int,
        pan: Int,
        level: Int,
        modulation: Int,
        patch: PatchSettingsData
    ) {
        usedOutputs += slotIndex
        NativeSoundFontEngine.noteOn(
            routeKey, token, soundfontPath, bank.coerceAtLeast(0), program.coerceIn(0, 127),
            pitch.coerceIn(0, 127), velocity.coerceIn(0, 127), pan.coerceIn(0, 127), level.coerceIn(0, 127),
            patch.channelVolume.coerceIn(0, 127),
            if (patch.levelCcMode == "CC7") 7 else 11,
            modulation.coerceIn(0, 127),
            patch.filterCutoff, patch.filterResonance,
            patch.ampAttack, patch.ampDecay, patch.ampSustain, patch.ampRelease,
            patch.filterAttack, patch.filterDecay, patch.filterSustain, patch.filterRelease,
            patch.filterEnvAmount, patch.filterLfoRate, patch.filterLfoDepth,
            patch.vibratoRate, patch.vibratoDepth, patch.lfoRate, patch.lfoDepth
        )
    }

    private fun dispatchLocked(event: LoopEvent) {
        val spec = event.spec
        // A layer's output is its own channel's, the part of the id before the instrument.
        val slotIndex = channelOutputs[spec.channelId.substringBefore(':')] ?: spec.outputMixerSlotIndex
        val route = routeKey(slotIndex, event.scope, spec.channelId)
        val bank = spec.selectedBank.coerceAtLeast(0)
        val program = spec.selectedProgram.coerceIn(0, 127)
        when (event.kind) {
            EventKind.NOTE_ON -> startNoteLocked(
                slotIndex, route, event.token, event.soundfontPath, bank, program,
                event.pitch, event.velocity, event.pan, event.level, event.modulation, spec.patchSettings
            )
            EventKind.NOTE_OFF -> NativeSoundFontEngine.noteOff(event.token)
            EventKind.CONTROL -> NativeSoundFontEngine.sendControl(route, event.soundfontPath, bank, program, event.controller, event.value)
            EventKind.PITCH_BEND -> NativeSoundFontEngine.sendPitchBend(
                route, event.soundfontPath, bank, program, event.value, PITCH_BEND_RANGE_SEMITONES
            )
        }
        usedOutputs += slotIndex
        loopRoutes += route to event.soundfontPath
    }

    private fun silenceLoopRoutesLocked() {
        loopRoutes.forEach { (route, path) -> NativeSoundFontEngine.allNotesOffForRoute(route, path) }
        loopRoutes.clear()
    }

    private fun advanceLoopLocked(frames: Int) {
        val current = loop ?: return
        var target = current.positionSteps + frames / current.framesPerStep
        while (true) {
            val end = minOf(target, current.loopSteps.toDouble())
            while (current.nextIndex < current.events.size && current.events[current.nextIndex].step < end) {
                dispatchLocked(current.events[current.nextIndex])
                current.nextIndex += 1
            }
            if (target < current.loopSteps) {
                current.positionSteps = target
                return
            }
            // Notes that end past the loop get no note-off, so the wrap silences the loop.
            silenceLoopRoutesLocked()
            target -= current.loopSteps
            current.positionSteps = 0.0
            current.nextIndex = 0
        }
    }

    private fun refreshOutputsLocked() {
        bpm = AppRepository.getBpm()
        channelOutputs = AppRepository.patterns.flatMap { it.channels }.associate { it.id to it.outputMixerSlotIndex }
        outputs = (listOf(MASTER) + (0 until AppRepository.getMixerInsertCount())).associateWith { slotIndex ->
            val insert = if (slotIndex == MASTER) null else AppRepository.getMixerInsert(slotIndex)
            val volume = insert?.volume ?: AppRepository.getMasterVolume()
            val pan = (insert?.pan ?: AppRepository.getMasterPan()).coerceIn(0, 127)
            val gain = if (AppRepository.isMixerOutputAudible(slotIndex)) {
                dbToAmp(MixerEffectSpecs.volumeDbFromValue(volume)).toFloat()
            } else {
                0f
            }
            // The live effect objects, so an edited parameter is heard without a refresh.
            val effects = generateSequence(0) { it + 1 }
                .map { AppRepository.getMixerEffect(slotIndex, it) }
                .takeWhile { it != null }
                .filterNotNull()
                .toList()
            // Balance: the centre keeps both sides at full level, turning one way fades the other.
            OutputMix(gain * ((127 - pan) / 63f).coerceAtMost(1f), gain * (pan / 64f).coerceAtMost(1f), effects)
        }
    }

    private fun renderLoop(track: AudioTrack) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        val pcm = ShortArray(BLOCK_FRAMES * 2)
        val busPcm = ShortArray(BLOCK_FRAMES * 2)
        val mixLeft = FloatArray(BLOCK_FRAMES)
        val mixRight = FloatArray(BLOCK_FRAMES)
        val busLeft = FloatArray(BLOCK_FRAMES)
        val busRight = FloatArray(BLOCK_FRAMES)
        val startNs = System.nanoTime()
        var frames = 0L
        while (Thread.currentThread() === renderThread) {
            synchronized(lock) {
                advanceLoopLocked(BLOCK_FRAMES)
                pendingNoteOffs.entries.removeAll { (token, frame) ->
                    (frame <= renderedFrames).also { due -> if (due) NativeSoundFontEngine.noteOff(token) }
                }
                mixLeft.fill(0f)
                mixRight.fill(0f)
                // Inserts first; master's own bus joins their sum before the master chain runs.
                (usedOutputs.filter { it != MASTER } + MASTER).forEach { slotIndex ->
                    NativeSoundFontEngine.renderBus(busPcm, BLOCK_FRAMES, slotIndex)
                    for (i in 0 until BLOCK_FRAMES) {
                        busLeft[i] = busPcm[i * 2] / 32768f
                        busRight[i] = busPcm[i * 2 + 1] / 32768f
                    }
                    if (slotIndex != MASTER) applyOutputLocked(slotIndex, busLeft, busRight)
                    for (i in 0 until BLOCK_FRAMES) {
                        mixLeft[i] += busLeft[i]
                        mixRight[i] += busRight[i]
                    }
                }
                applyOutputLocked(MASTER, mixLeft, mixRight)
                renderedFrames += BLOCK_FRAMES
            }
            for (i in 0 until BLOCK_FRAMES) {
                pcm[i * 2] = (mixLeft[i].coerceIn(-1f, 1f) * 32767f).toInt().toShort()
                pcm[i * 2 + 1] = (mixRight[i].coerceIn(-1f, 1f) * 32767f).toInt().toShort()
            }
            track.write(pcm, 0, pcm.size)
            frames += BLOCK_FRAMES
            val aheadNs = frames * 1_000_000_000L / SAMPLE_RATE - (System.nanoTime() - startNs)
            if (aheadNs > MAX_AHEAD_NS) {
                try {
                    Thread.sleep((aheadNs - MAX_AHEAD_NS) / 1_000_000L)
                } catch (_: InterruptedException) {
                    return
                }
            }
        }
    }

    private fun applyOutputLocked(slotIndex: Int, left: FloatArray, right: FloatArray) {
        val mix = outputs[slotIndex] ?: OutputMix(0f, 0f, emptyList())
        fx.processBus(slotIndex, left, right, mix.effects, bpm)
        var peakLeft = 0f
        var peakRight = 0f
        for (i in left.indices) {
            left[i] *= mix.leftGain
            right[i] *= mix.rightGain
            peakLeft = maxOf(peakLeft, abs(left[i]))
            peakRight = maxOf(peakRight, abs(right[i]))
        }
        meterLevels[slotIndex] = peakLeft.coerceAtMost(1f) to peakRight.coerceAtMost(1f)
    }
}
