package com.beldavex.smeseq

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Process
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Live sound: notes started by token, previews, and the song and pattern loops scheduled on step
 * time. Everything is rendered block by block through NativeSoundFontEngine, one bus per output
 * (a mixer insert, or master -1), and each bus goes through its output's effects, volume, pan,
 * mute and solo before the master chain. Audio clips play as voices mixed into their track's
 * output bus.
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
     * One audio track's gains after its volume, pan, mute and solo, and the output it plays on.
     */
    private class TrackMix(val slotIndex: Int, val leftGain: Float, val rightGain: Float)

    /**
     * A clip's sound: interleaved stereo pcm at the source rate, read from startFrame on at rate
     * source frames per output frame, for outputFrames frames or up to endFrame.
     */
    private class ClipSound(
        val trackId: String,
        val pcm: FloatArray,
        val endFrame: Int,
        val rate: Double,
        val startFrame: Double,
        val outputFrames: Int
    )

    private class ClipVoice(val sound: ClipSound) {
        var position = sound.startFrame
        var framesLeft = sound.outputFrames
    }

    /**
     * At the same step, controllers go before note-offs and note-offs before note-ons.
     */
    private enum class EventKind { CONTROL, PITCH_BEND, NOTE_OFF, NOTE_ON }

    private class LoopEvent(
        val step: Double,
        val kind: EventKind,
        val scope: String,
        val spec: AppRepository.PlaybackChannelSpec?,
        val soundfontPath: String,
        val token: String = "",
        val pitch: Int = 0,
        val velocity: Int = 0,
        val controller: Int = 0,
        val value: Int = 0,
        val pan: Int = 0,
        val level: Int = 0,
        val modulation: Int = 0,
        val clip: ClipSound? = null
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
    /** Whether what is routed straight to master is heard: master's solo rule, not its chain's. */
    private var masterDirectAudible = true
    private var channelOutputs: Map<String, Int> = emptyMap()
    private var trackMixes: Map<String, TrackMix> = emptyMap()
    private val clipVoices = mutableListOf<ClipVoice>()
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
            // Assigned before the start: the loop runs only while it is the current render thread.
            Thread({ renderLoop(track) }, "SMESeq-AudioEngine").also { renderThread = it }.start()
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
            clipVoices.clear()
            NativeSoundFontEngine.allNotesOff()
        }
    }

    fun startScheduledPattern(pattern: PatternData, startStep: Float, loopSteps: Int, stepDurationNs: Long) {
        startLoop(false, clipEvents("pattern", pattern, 0, 0, loopSteps, stepDurationNs), startStep, loopSteps, stepDurationNs)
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
            val length = clip.resolvedLengthSteps(pattern.visibleBars * Timing.STEPS_PER_BAR)
            clipEvents("song$index", pattern, clip.resolvedStartStep(), offset, offset + length, stepDurationNs)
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
            clipVoices.clear()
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
            loop = Loop(isSong, sorted, loopSteps.coerceAtLeast(1), framesPerStep(stepDurationNs), startStep.toDouble().coerceAtLeast(0.0))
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

    private fun framesPerStep(stepDurationNs: Long) = stepDurationNs.coerceAtLeast(1L) * SAMPLE_RATE / 1_000_000_000.0

    /**
     * Events of one pattern placed at placeStep, taking its content from fromStep up to toStep.
     * Notes and audio clips are cut at the window's edges.
     */
    private fun clipEvents(scope: String, pattern: PatternData, placeStep: Int, fromStep: Int, toStep: Int, stepDurationNs: Long): List<LoopEvent> {
        if (pattern.isAudioPattern) {
            return pattern.audioTracks.flatMap { track ->
                track.clips.mapNotNull { clip ->
                    val start = maxOf(clip.startStep, fromStep)
                    val end = minOf(clip.startStep + clip.lengthSteps.coerceAtLeast(1), toStep)
                    if (end <= start) return@mapNotNull null
                    val sound = clipSound("${pattern.id}/${track.id}", clip, start - clip.startStep, end - start, framesPerStep(stepDurationNs))
                        ?: return@mapNotNull null
                    // A clip starts like a note; it has no channel spec.
                    LoopEvent((placeStep + start - fromStep).toDouble(), EventKind.NOTE_ON, scope, null, "", clip = sound)
                }
            }
        }
        val events = mutableListOf<LoopEvent>()
        // Ids carry the pattern's, since a copied pattern keeps its source's channel and track ids.
        AppRepository.computeLayerPlaybackSpecs(pattern).map { it.copy(channelId = "${pattern.id}/${it.channelId}") }.forEach { spec ->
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

    /**
     * Decodes the clip's file (cached) and, with pitch, speed or stretch set, has RubberBand fit its
     * region to the clip's length; a plain clip plays its region as it is.
     */
    private fun clipSound(trackId: String, clip: AudioClipData, offsetSteps: Int, steps: Int, framesPerStep: Double): ClipSound? {
        val source = AudioSampleCache.getDecodedSample(clip.uriString) ?: return null
        val rate = source.sampleRate.toDouble() / SAMPLE_RATE
        val regionStart = (clip.sourceStartMs * source.sampleRate / 1000L).toInt().coerceIn(0, source.frameCount - 1)
        val regionEnd = (if (clip.sourceEndMs > 0L) (clip.sourceEndMs * source.sampleRate / 1000L).toInt() else source.frameCount)
            .coerceIn(regionStart + 1, source.frameCount)
        val processed = if (clip.pitchSemitones != 0 || clip.speedPercent != 100 || clip.stretchEnabled) {
            RubberBandSampleCache.getProcessedSample(
                source, regionStart, regionEnd,
                (clip.lengthSteps.coerceAtLeast(1) * framesPerStep * rate).roundToInt(), clip.pitchSemitones
            )
        } else {
            null
        }
        return ClipSound(
            trackId,
            (processed ?: source).pcmStereo,
            processed?.frameCount ?: regionEnd,
            rate,
            (if (processed != null) 0 else regionStart) + offsetSteps * framesPerStep * rate,
            (steps * framesPerStep).roundToInt()
        )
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
        val spec = event.spec ?: run {
            event.clip?.let { clipVoices += ClipVoice(it) }
            return
        }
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
        clipVoices.clear()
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
        channelOutputs = AppRepository.patterns.flatMap { pattern -> pattern.channels.map { "${pattern.id}/${it.id}" to it.outputMixerSlotIndex } }.toMap()
        // An audio track is heard when unmuted and, once any track of its pattern is soloed, soloed.
        trackMixes = AppRepository.patterns.filter { it.isAudioPattern }.flatMap { pattern ->
            val anySolo = AppRepository.hasSoloAudioTrack(pattern)
            pattern.audioTracks.map { track ->
                val (left, right) = mixGains(!track.muted && (!anySolo || track.solo), track.volume, track.pan)
                "${pattern.id}/${track.id}" to TrackMix(track.outputMixerSlotIndex, left, right)
            }
        }.toMap()
        masterDirectAudible = AppRepository.isMixerOutputAudible(MASTER)
        outputs = (listOf(MASTER) + (0 until AppRepository.getMixerInsertCount())).associateWith { slotIndex ->
            val insert = if (slotIndex == MASTER) null else AppRepository.getMixerInsert(slotIndex)
            // Master's stage carries the soloed inserts too, so only its mute silences it.
            val audible = if (slotIndex == MASTER) !AppRepository.getMasterMuted() else AppRepository.isMixerOutputAudible(slotIndex)
            val (left, right) = mixGains(
                audible,
                insert?.volume ?: AppRepository.getMasterVolume(),
                insert?.pan ?: AppRepository.getMasterPan()
            )
            // The live effect objects, so an edited parameter is heard without a refresh.
            val effects = generateSequence(0) { it + 1 }
                .map { AppRepository.getMixerEffect(slotIndex, it) }
                .takeWhile { it != null }
                .filterNotNull()
                .toList()
            OutputMix(left, right, effects)
        }
    }

    /**
     * Left and right gains of an output or an audio track: its volume when audible, else silence,
     * then balance, where the centre keeps both sides at full level and turning one way fades the
     * other.
     */
    private fun mixGains(audible: Boolean, volume: Int, pan: Int): Pair<Float, Float> {
        val gain = if (audible) dbToAmp(MixerEffectSpecs.volumeDbFromValue(volume)).toFloat() else 0f
        val balance = pan.coerceIn(0, 127)
        return gain * ((127 - balance) / 63f).coerceAtMost(1f) to gain * (balance / 64f).coerceAtMost(1f)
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
        val startFrames = renderedFrames
        while (Thread.currentThread() === renderThread) {
            synchronized(lock) {
                advanceLoopLocked(BLOCK_FRAMES)
                pendingNoteOffs.entries.removeAll { (token, frame) ->
                    (frame <= renderedFrames).also { due -> if (due) NativeSoundFontEngine.noteOff(token) }
                }
                mixLeft.fill(0f)
                mixRight.fill(0f)
                clipVoices.forEach { usedOutputs += trackMixes[it.sound.trackId]?.slotIndex ?: MASTER }
                // Inserts first; master's own bus joins their sum before the master chain runs.
                (usedOutputs.filter { it != MASTER } + MASTER).forEach { slotIndex ->
                    NativeSoundFontEngine.renderBus(busPcm, BLOCK_FRAMES, slotIndex)
                    for (i in 0 until BLOCK_FRAMES) {
                        busLeft[i] = busPcm[i * 2] / 32768f
                        busRight[i] = busPcm[i * 2 + 1] / 32768f
                    }
                    mixClipVoicesLocked(slotIndex, busLeft, busRight)
                    if (slotIndex != MASTER) applyOutputLocked(slotIndex, busLeft, busRight)
                    else if (!masterDirectAudible) return@forEach
                    for (i in 0 until BLOCK_FRAMES) {
                        mixLeft[i] += busLeft[i]
                        mixRight[i] += busRight[i]
                    }
                }
                applyOutputLocked(MASTER, mixLeft, mixRight)
                clipVoices.removeAll { it.framesLeft <= 0 }
                renderedFrames += BLOCK_FRAMES
            }
            for (i in 0 until BLOCK_FRAMES) {
                pcm[i * 2] = (mixLeft[i].coerceIn(-1f, 1f) * 32767f).toInt().toShort()
                pcm[i * 2 + 1] = (mixRight[i].coerceIn(-1f, 1f) * 32767f).toInt().toShort()
            }
            track.write(pcm, 0, pcm.size)
            // Only this thread advances renderedFrames, so it is read here without the lock.
            val aheadNs = (renderedFrames - startFrames) * 1_000_000_000L / SAMPLE_RATE - (System.nanoTime() - startNs)
            if (aheadNs > MAX_AHEAD_NS) {
                try {
                    Thread.sleep((aheadNs - MAX_AHEAD_NS) / 1_000_000L)
                } catch (_: InterruptedException) {
                    return
                }
            }
        }
    }

    /**
     * Adds the next block of each clip voice playing on this output, at its track's gains, reading
     * between source frames linearly.
     */
    private fun mixClipVoicesLocked(slotIndex: Int, left: FloatArray, right: FloatArray) {
        clipVoices.forEach { voice ->
            val mix = trackMixes[voice.sound.trackId] ?: return@forEach
            if (mix.slotIndex != slotIndex) return@forEach
            val sound = voice.sound
            for (i in left.indices) {
                val index = voice.position.toInt()
                if (voice.framesLeft <= 0 || index + 1 >= sound.endFrame) {
                    voice.framesLeft = 0
                    break
                }
                val fraction = (voice.position - index).toFloat()
                val at = index * 2
                left[i] += (sound.pcm[at] + (sound.pcm[at + 2] - sound.pcm[at]) * fraction) * mix.leftGain
                right[i] += (sound.pcm[at + 1] + (sound.pcm[at + 3] - sound.pcm[at + 1]) * fraction) * mix.rightGain
                voice.position += sound.rate
                voice.framesLeft -= 1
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
