/*
 * Exports the arranger song as WAV, MP3 or MIDI, either as one file or as one file per arranger
 * track written into a folder the user picked. The audio paths first build a frame-sorted event
 * plan from the repository's clips and patterns. They then drive the native SoundFont engine
 * offline, chunk by chunk, into a temporary 48 kHz 16-bit stereo WAV in the cache directory. That
 * WAV is either copied to the target or streamed through a LAME encoder that is loaded by
 * reflection. The MIDI paths build a tick-based song plan and serialise it in memory as a Type 0
 * or Type 1 Standard MIDI File. Offline rendering shuts down the live audio engine and the native
 * engine, and temp files are deleted in finally blocks.
 */
package com.beldavex.smeseq

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import javax.sound.sampled.AudioFormat
import kotlin.io.copyTo
import kotlin.io.use
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToLong

/**
 * Holds no state of its own. Every export reads the song, BPM, patterns and project name from
 * AppRepository at the moment it is called.
 */
object AudioExportRenderer {
    /**
     * These constants are shared by the renderer, the WAV header and the MP3 encoder. One stereo
     * 16-bit frame is CHANNELS * BYTES_PER_SAMPLE = 4 bytes, so one second of PCM is 48000 * 4 =
     * 192000 bytes.
     */
    private const val SAMPLE_RATE = 48_000
    private const val CHANNELS = 2
    private const val BYTES_PER_SAMPLE = 2
    private const val BITS_PER_SAMPLE = 16
    /**
     * Sets the most frames passed to one native render call. It also sizes the reused buffers:
     * 2048 shorts and 4096 bytes.
     */
    private const val CHUNK_FRAMES = 1024
    /**
     * With keepTail, SAMPLE_RATE * 2.0 = 96000 extra frames are rendered after the last clip end.
     */
    private const val KEEP_TAIL_SECONDS = 2.0
    private const val MP3_BITRATE_KBPS = 320
    /**
     * This is the MIDI file division. At 256 sequencer steps per quarter note, each step becomes
     * 480 / 256 = 1.875 ticks.
     */
    private const val TICKS_PER_QUARTER = 480

    /**
     * Formats accepted by both public entry points. OGG is declared, but both entry points throw
     * IllegalStateException for it.
     */
    enum class ExportFormat {
        WAV,
        MP3,
        MIDI,
        OGG,
    }

    /**
     * TYPE_0 merges every track into one MTrk chunk. TYPE_1 writes a tempo track plus one chunk
     * per arranger track. SEPARATE_FILES writes one Type 0 file per track into a folder and is
     * accepted only by exportStems.
     */
    enum class MidiExportMode {
        TYPE_0,
        TYPE_1,
        SEPARATE_FILES,
    }

    /**
     * Returned to the caller: the number of files written and a user-facing message.
     */
    data class ExportSummary(
        val fileCount: Int,
        val description: String,
    )

    /**
     * Writes the whole arrangement to one document Uri. The format picks the pipeline; keepTail
     * affects only audio and midiMode affects only MIDI. The full-song MIDI path rejects
     * SEPARATE_FILES, and every failure propagates as an exception.
     */
    fun exportFullSong(
        context: Context,
        outputUri: Uri,
        format: ExportFormat,
        keepTail: Boolean,
        progress: (String) -> Unit = {},
        midiMode: MidiExportMode = MidiExportMode.TYPE_1,
    ): ExportSummary {
        return when (format) {
            ExportFormat.WAV -> exportFullSongWav(
                context = context,
                outputUri = outputUri,
                keepTail = keepTail,
                progress = progress,
            )
            ExportFormat.MP3 -> exportFullSongMp3(
                context = context,
                outputUri = outputUri,
                keepTail = keepTail,
                progress = progress,
            )
            ExportFormat.MIDI -> exportFullSongMidi(
                context = context,
                outputUri = outputUri,
                progress = progress,
                midiMode = midiMode,
            )
            ExportFormat.OGG -> error("OGG 目前还没有接入。")
        }
    }

    /**
     * Writes one file per exportable arranger track into the folder behind treeUri, a tree Uri
     * from the document picker. The default midiMode here is SEPARATE_FILES, the only MIDI mode
     * this path accepts.
     */
    fun exportStems(
        context: Context,
        treeUri: Uri,
        format: ExportFormat,
        keepTail: Boolean,
        progress: (String) -> Unit = {},
        midiMode: MidiExportMode = MidiExportMode.SEPARATE_FILES,
    ): ExportSummary {
        return when (format) {
            ExportFormat.WAV -> exportStemWavs(
                context = context,
                treeUri = treeUri,
                keepTail = keepTail,
                progress = progress,
            )
            ExportFormat.MP3 -> exportStemMp3s(
                context = context,
                treeUri = treeUri,
                keepTail = keepTail,
                progress = progress,
            )
            // Type 0 and Type 1 always produce one combined file, so a folder target is rejected
            // through error().
            ExportFormat.MIDI -> when (midiMode) {
                MidiExportMode.SEPARATE_FILES -> exportStemMidis(
                    context = context,
                    treeUri = treeUri,
                    progress = progress,
                )
                MidiExportMode.TYPE_0,
                MidiExportMode.TYPE_1,
                -> error("MIDI Type 0 / Type 1 需要导出到单个 .mid 文件。")
            }
            ExportFormat.OGG -> error("OGG 目前还没有接入。")
        }
    }

    /**
     * Renders the mix of all tracks (trackFilter null) into a cache temp file, then copies it byte
     * for byte to outputUri. The temp file is deleted in finally whether rendering or copying
     * throws, and the exception still reaches the caller.
     */
    private fun exportFullSongWav(
        context: Context,
        outputUri: Uri,
        keepTail: Boolean,
        progress: (String) -> Unit,
    ): ExportSummary {
        progress("准备全曲 WAV 导出…")
        val plan = buildSongRenderPlan(
            trackFilter = null,
            keepTail = keepTail,
        )
        // createTempFile adds a random part between prefix and suffix, so separate exports never
        // share one temp file.
        val tempFile = File.createTempFile("smeseq_export_full_", ".wav", context.cacheDir)
        try {
            renderPlanToTempWav(
                plan = plan,
                tempFile = tempFile,
                progress = progress,
            )
            // The copy runs only after renderPlanToTempWav has written the real header, so the
            // target receives a complete WAV.
            context.contentResolver.copyTempToUri(tempFile, outputUri)
        } finally {
            tempFile.delete()
        }
        return ExportSummary(fileCount = 1, description = "全曲 WAV 导出完成")
    }

    /**
     * Processes the tracks from collectExportableTracks one after another. For each one it renders
     * a solo plan, creates a new audio/wav document in the folder and copies the temp file into
     * it. An exception on one track ends the loop, and documents created for earlier tracks stay
     * in the folder.
     */
    private fun exportStemWavs(
        context: Context,
        treeUri: Uri,
        keepTail: Boolean,
        progress: (String) -> Unit,
    ): ExportSummary {
        val tracks = collectExportableTracks()
        // createDocument needs the folder's document Uri as its parent, not the raw tree Uri.
        val directoryUri = treeUri.buildTreeDocumentUri()
        var producedFiles = 0
        tracks.forEach { track ->
            progress("${track + 1}")
            val plan = buildSongRenderPlan(
                trackFilter = track,
                keepTail = keepTail,
            )
            // The track number in the prefix is the 1-based index used in the stem file names.
            val tempFile = File.createTempFile("smeseq_export_track_${track + 1}_", ".wav", context.cacheDir)
            try {
                renderPlanToTempWav(
                    plan = plan,
                    tempFile = tempFile,
                    progress = progress,
                )
                // createDocument returns null when the provider cannot create the file; that case
                // throws before anything is rendered into the target.
                val targetUri = DocumentsContract.createDocument(
                    context.contentResolver,
                    directoryUri,
                    "audio/wav",
                    buildStemFileName(track, "wav"),
                ) ?: error("无法创建导出文件：Track ${track + 1}.wav")
                context.contentResolver.copyTempToUri(tempFile, targetUri)
                // The count rises only after the copy has returned, so fileCount equals the number
                // of finished files.
                producedFiles += 1
            } finally {
                tempFile.delete()
            }
        }
        return ExportSummary(
            fileCount = producedFiles,
            description = "分轨 WAV 导出完成，共 $producedFiles",
        )
    }

    /**
     * Renders the same way as the WAV path, but the WAV stays in the cache and is encoded straight
     * into outputUri. The intermediate file is created before the try so the finally can always
     * delete it.
     */
    private fun exportFullSongMp3(
        context: Context,
        outputUri: Uri,
        keepTail: Boolean,
        progress: (String) -> Unit,
    ): ExportSummary {
        progress("准备全曲 MP3 导出…")
        val wavTemp = File.createTempFile("smeseq_export_full_mp3_", ".wav", context.cacheDir)
        try {
            val plan = buildSongRenderPlan(
                trackFilter = null,
                keepTail = keepTail,
            )
            renderPlanToTempWav(
                plan = plan,
                tempFile = wavTemp,
                progress = progress,
            )
            encodeTempWavToMp3(
                wavFile = wavTemp,
                resolver = context.contentResolver,
                outputUri = outputUri,
                progress = progress,
            )
        } finally {
            wavTemp.delete()
        }
        return ExportSummary(fileCount = 1, description = "全曲 MP3 导出完成")
    }

    /**
     * Per-track MP3 export: a solo render to a temp WAV, a new audio/mpeg document, then encoding
     * into it. As with the WAV stems, a failure stops the remaining tracks.
     */
    private fun exportStemMp3s(
        context: Context,
        treeUri: Uri,
        keepTail: Boolean,
        progress: (String) -> Unit,
    ): ExportSummary {
        val tracks = collectExportableTracks()
        val directoryUri = treeUri.buildTreeDocumentUri()
        var producedFiles = 0
        tracks.forEach { track ->
            progress("${track + 1}")
            val wavTemp = File.createTempFile("smeseq_export_track_${track + 1}_", ".wav", context.cacheDir)
            try {
                val plan = buildSongRenderPlan(
                    trackFilter = track,
                    keepTail = keepTail,
                )
                renderPlanToTempWav(
                    plan = plan,
                    tempFile = wavTemp,
                    progress = progress,
                )
                val targetUri = DocumentsContract.createDocument(
                    context.contentResolver,
                    directoryUri,
                    "audio/mpeg",
                    buildStemFileName(track, "mp3"),
                ) ?: error("无法创建导出文件：Track ${track + 1}")
                encodeTempWavToMp3(
                    wavFile = wavTemp,
                    resolver = context.contentResolver,
                    outputUri = targetUri,
                    progress = progress,
                )
                producedFiles += 1
            } finally {
                wavTemp.delete()
            }
        }
        return ExportSummary(
            fileCount = producedFiles,
            description = "分轨 MP3 导出完成，共 $producedFiles",
        )
    }

    /**
     * The whole file is built in memory before the output stream opens. A plan error, such as no
     * clips or no content, therefore throws before the target is touched.
     */
    private fun exportFullSongMidi(
        context: Context,
        outputUri: Uri,
        progress: (String) -> Unit,
        midiMode: MidiExportMode,
    ): ExportSummary {
        // check() throws IllegalStateException for SEPARATE_FILES, which needs a folder target.
        check(midiMode != MidiExportMode.SEPARATE_FILES) {
            "独立多文件 MIDI 需要选择文件夹导出。"
        }
        progress(midiModeLabel(midiMode))
        val bytes = buildMidiBytes(
            trackFilter = null,
            midiMode = midiMode,
        )
        // openOutputStream may return null; the elvis turns that into an error. use closes the
        // stream even when write throws.
        context.contentResolver.openOutputStream(outputUri)?.use { output ->
            output.write(bytes)
            output.flush()
        } ?: error("无法打开目标 MIDI 文件。")
        // The description is the mode label, for example "MIDI Type 1".
        return ExportSummary(fileCount = 1, description = midiModeLabel(midiMode))
    }

    /**
     * Writes one Type 0 file per exportable track into a new audio/midi document. Each file holds
     * only that track's clips.
     */
    private fun exportStemMidis(
        context: Context,
        treeUri: Uri,
        progress: (String) -> Unit,
    ): ExportSummary {
        val tracks = collectExportableTracks()
        val directoryUri = treeUri.buildTreeDocumentUri()
        var producedFiles = 0
        tracks.forEach { track ->
            progress("${track + 1} MIDI…")
            // trackFilter limits the song plan to this arranger track, so the Type 0 file carries
            // just that track plan.
            val bytes = buildMidiBytes(
                trackFilter = track,
                midiMode = MidiExportMode.TYPE_0,
            )
            val targetUri = DocumentsContract.createDocument(
                context.contentResolver,
                directoryUri,
                "audio/midi",
                buildStemFileName(track, "mid"),
            ) ?: error("无法创建导出文件：Track ${track + 1}.mid")
            context.contentResolver.openOutputStream(targetUri)?.use { output ->
                output.write(bytes)
                output.flush()
            } ?: error("无法写入目标 MIDI 文件。")
            producedFiles += 1
        }
        return ExportSummary(
            fileCount = producedFiles,
            description = "分轨 MIDI 导出完成，共 $producedFiles",
        )
    }

    /**
     * Turns the arranger clips (all of them, or only those on trackFilter) into a RenderPlan for
     * renderPlanToTempWav. The plan holds note-on/note-off pairs plus controller and pitch-bend
     * events at absolute 48 kHz frames. Each pattern is expanded into layer playback specs by
     * AppRepository, and only the part visible through the clip's offset and length window is
     * used. Throws IllegalArgumentException when no clip matches or nothing playable results.
     */
    private fun buildSongRenderPlan(
        trackFilter: Int?,
        keepTail: Boolean,
    ): RenderPlan {
        // Clips whose patternId has no entry in this map are skipped further down.
        val patternById = AppRepository.patterns.associateBy { it.id }
        val clips = AppRepository.getArrangerClipsCopy()
            .filter { trackFilter == null || it.track == trackFilter }
        // require throws IllegalArgumentException. With a trackFilter, it fires when that track
        // has no clips at all.
        require(clips.isNotEmpty()) { "当前没有可导出的 Arranger 内容。" }

        val bpm = AppRepository.getBpm().coerceAtLeast(1)
        // 48 kHz * 60 s per quarter note, split into 256 steps per quarter note.
        val framesPerStep = 2.88E6 / bpm / 256.0
        // The length comes from every clip, whatever trackFilter is, so each stem lasts as long as
        // the full song.
        val totalFrames = computeSongTotalFrames(
            framesPerStep = framesPerStep,
            keepTail = keepTail,
        )

        // Truncates instead of rounding, and negative products become 0. Step 3 at 93.75 frames
        // per step gives 281.25, so frame 281.
        fun floorStepToFrame(step: Int): Long {
            return (step * framesPerStep).toLong().coerceAtLeast(0L)
        }

        // Double overload for pitch-bend substeps, which fall between whole steps.
        fun floorStepToFrame(step: Double): Long {
            return (step * framesPerStep).toLong().coerceAtLeast(0L)
        }

        // Looks the lane up first under the controller's storage id, then under the definition id.
        // ControllerDefinitions then returns the value in effect at step, or fallbackValue.
        fun effectiveControllerValueAtStep(
            controllerId: String,
            controllerLanes: Map<String, List<ControllerPointData>>,
            step: Float,
            fallbackValue: Int,
            patchSettings: PatchSettingsData,
        ): Int {
            val definition = ControllerDefinitions.byId(controllerId)
            val lane = controllerLanes[ControllerDefinitions.storageIdFor(controllerId)]
                ?: controllerLanes[definition.id]
            return ControllerDefinitions.effectivePlaybackValueAtStep(
                definition = definition,
                points = lane,
                step = step,
                fallbackValue = fallbackValue,
            )
        }

        // Modulation in effect at a step; used as the note-on override.
        fun effectiveModulationValueAtStep(
            controllerLanes: Map<String, List<ControllerPointData>>,
            step: Float,
            fallbackValue: Int,
            patchSettings: PatchSettingsData,
        ): Int {
            return effectiveControllerValueAtStep(
                controllerId = ControllerDefinitions.MODULATION.id,
                controllerLanes = controllerLanes,
                step = step,
                fallbackValue = fallbackValue,
                patchSettings = patchSettings,
            )
        }

        // For "CC7" the level is read from the volume lane; for any other levelCcMode it comes
        // from the expression lane. dispatchRenderEvent makes the same CC7/CC11 choice for the
        // engine.
        fun effectiveLevelValueAtStep(
            controllerLanes: Map<String, List<ControllerPointData>>,
            step: Float,
            fallbackValue: Int,
            patchSettings: PatchSettingsData,
        ): Int {
            val levelControllerId = if (patchSettings.levelCcMode == "CC7") {
                ControllerDefinitions.VOLUME.id
            } else {
                ControllerDefinitions.EXPRESSION.id
            }
            return effectiveControllerValueAtStep(
                controllerId = levelControllerId,
                controllerLanes = controllerLanes,
                step = step,
                fallbackValue = fallbackValue,
                patchSettings = patchSettings,
            )
        }

        // Pan in effect at a step; used as the note-on override.
        fun effectivePanValueAtStep(
            controllerLanes: Map<String, List<ControllerPointData>>,
            step: Float,
            fallbackValue: Int,
            patchSettings: PatchSettingsData,
        ): Int {
            return effectiveControllerValueAtStep(
                controllerId = ControllerDefinitions.PAN.id,
                controllerLanes = controllerLanes,
                step = step,
                fallbackValue = fallbackValue,
                patchSettings = patchSettings,
            )
        }

        // noteCount counts note pairs only. Controller-only plans pass the final require through
        // the isController check instead.
        val events = mutableListOf<RenderEvent>()
        var noteCount = 0
        clips.forEach { clip ->
            val sourcePattern = patternById[clip.patternId] ?: return@forEach
            // Every layer spec of the pattern contributes its own notes and lanes, each with its
            // own channel id, soundfont and patch settings.
            AppRepository.computeLayerPlaybackSpecs(sourcePattern).forEach { spec ->
                if (spec.notes.isEmpty() && spec.controllerLanes.isEmpty()) return@forEach

                // patternStep is where the clip starts on the song timeline. The offset is how far
                // into the pattern the clip starts showing. The window ends at the offset plus the
                // clip's resolved length, which defaults to the pattern's visible bars.
                val patternStep = clip.resolvedStartStep()
                val contentOffsetSteps = clip.resolvedOffsetSteps()
                val contentEndSteps = contentOffsetSteps + clip.resolvedLengthSteps(sourcePattern.visibleBars * Timing.STEPS_PER_BAR)
                val soundfontPath = spec.resolvedSoundfontPath
                // copy() gives this layer's events their own PatchSettingsData instance, shared by
                // all events of the layer.
                val patchSettings = spec.patchSettings.copy()
                // Clamped once to 0..127. These values serve as fallbacks for the lane lookups and
                // are stored on every event.
                val pan = patchSettings.pan.coerceIn(0, 127)
                val level = patchSettings.level.coerceIn(0, 127)
                // All events of one clip layer share this route key, so their controllers and
                // pitch bends reach the same engine route as their notes. Including the clip start
                // keeps two clips of one pattern on one track on separate routes.
                val routePrefix = "export_route:${trackFilter ?: -1}:${clip.patternId}:${clip.track}:${clip.resolvedStartStep()}:${spec.channelId}"

                spec.notes.forEach { note ->
                    val sourceStartStep = note.startStep
                    // A length of zero or less counts as one step, so every note ends after it
                    // starts.
                    val sourceEndStep = note.startStep + note.lengthSteps.coerceAtLeast(1)
                    // Trims the note to the clip window. With offset 32 and window end 96, a note
                    // at step 24 lasting 16 steps becomes visible 32..40. A note ending at or
                    // before step 32 is dropped by the check below.
                    val visibleStartStep = maxOf(sourceStartStep, contentOffsetSteps)
                    val visibleEndStep = minOf(sourceEndStep, contentEndSteps)
                    if (visibleEndStep <= visibleStartStep) {
                        return@forEach
                    }

                    // Moves the visible part so the window start lands on patternStep. Continuing
                    // the example with patternStep 512, the note renders from step 512 to step
                    // 520.
                    val renderStartStep = patternStep + (visibleStartStep - contentOffsetSteps)
                    val renderEndStep = patternStep + (visibleEndStep - contentOffsetSteps)
                    val frame = floorStepToFrame(renderStartStep)
                    // A note shorter than one frame still gets its note-off one frame after its
                    // note-on, so the pair never shares a frame.
                    val endFrame = floorStepToFrame(renderEndStep).coerceAtLeast(frame + 1L)
                    // noteOff is sent by token alone, so the token must match within a pair and
                    // differ between notes. That is why it includes pattern, track, clip start,
                    // channel and note id.
                    val token = "export:${trackFilter ?: -1}:${clip.patternId}:${clip.track}:${clip.resolvedStartStep()}:${spec.channelId}:${note.id}"
                    // Order 2 sorts note-ons after controllers (0) and note-offs (1) at the same
                    // frame. A note ending exactly where another begins is therefore released
                    // first, and controller changes at that frame apply before the new note. The
                    // overrides are sampled at the pattern-relative visible start step, the lanes'
                    // own coordinates.
                    events += RenderEvent(
                        frame = frame,
                        order = 2,
                        routeKey = routePrefix,
                        token = token,
                        isNoteOn = true,
                        modulationOverride = effectiveModulationValueAtStep(
                            controllerLanes = spec.controllerLanes,
                            step = visibleStartStep.toFloat(),
                            fallbackValue = patchSettings.modulation,
                            patchSettings = patchSettings,
                        ),
                        levelOverride = effectiveLevelValueAtStep(
                            controllerLanes = spec.controllerLanes,
                            step = visibleStartStep.toFloat(),
                            fallbackValue = level,
                            patchSettings = patchSettings,
                        ),
                        panOverride = effectivePanValueAtStep(
                            controllerLanes = spec.controllerLanes,
                            step = visibleStartStep.toFloat(),
                            fallbackValue = pan,
                            patchSettings = patchSettings,
                        ),
                        pitch = note.pitch.coerceIn(0, 127),
                        velocity = note.velocity.coerceIn(0, 127),
                        program = spec.selectedProgram.coerceIn(0, 127),
                        bank = spec.selectedBank.coerceAtLeast(0),
                        pan = pan,
                        level = level,
                        soundfontPath = soundfontPath,
                        patchSettings = patchSettings,
                    )
                    // The note-off repeats route and token. dispatchRenderEvent uses only the
                    // token for note-offs; the other fields just fill the constructor.
                    events += RenderEvent(
                        frame = endFrame,
                        order = 1,
                        routeKey = routePrefix,
                        token = token,
                        isNoteOn = false,
                        pitch = note.pitch.coerceIn(0, 127),
                        velocity = note.velocity.coerceIn(0, 127),
                        program = spec.selectedProgram.coerceIn(0, 127),
                        bank = spec.selectedBank.coerceAtLeast(0),
                        pan = pan,
                        level = level,
                        soundfontPath = soundfontPath,
                        patchSettings = patchSettings,
                    )
                    noteCount += 1
                }

                // Several lane keys in one layer may resolve to the same storage id and CC number.
                // Only the first lane for each pair is emitted, and pitch bend uses its own
                // "pitchbend" identity.
                val resolvedControllerIds = linkedSetOf<Pair<String, String>>()
                spec.controllerLanes.forEach { (controllerId, lane) ->
                    val definition = ControllerDefinitions.byId(controllerId)
                    if (definition.isPitchBend) {
                        val laneIdentity = ControllerDefinitions.storageIdFor(controllerId) to "pitchbend"
                        if (!resolvedControllerIds.add(laneIdentity)) return@forEach
                        // Pitch bend is sampled at 16 substeps per step; substepIndex / 16.0 turns
                        // a sample back into a fractional step.
                        ControllerDefinitions.sampledPitchBendSubsteps(
                            points = lane,
                            subdivisionsPerStep = 16,
                        ).forEach { sample ->
                            // Shifted by the content offset like the notes; earlier points land on the
                            // clip's start.
                            val frame = floorStepToFrame(
                                patternStep + (sample.substepIndex.toDouble() / 16.0 - contentOffsetSteps).coerceAtLeast(0.0),
                            )
                            // Controller events use order 0, so they run before note events at the
                            // same frame. pitch and velocity are zero fillers.
                            events += RenderEvent(
                                frame = frame,
                                order = 0,
                                routeKey = routePrefix,
                                isController = true,
                                isPitchBend = true,
                                pitchBendValue14Bit = ControllerDefinitions.pitchBendRawTo14Bit(sample.rawValue),
                                pitch = 0,
                                velocity = 0,
                                program = spec.selectedProgram.coerceIn(0, 127),
                                bank = spec.selectedBank.coerceAtLeast(0),
                                pan = pan,
                                level = level,
                                soundfontPath = soundfontPath,
                                patchSettings = patchSettings,
                            )
                        }
                        return@forEach
                    }

                    // A lane whose controller has no MIDI CC under these patch settings is
                    // skipped.
                    val ccNumber = ControllerDefinitions.resolveMidiCc(controllerId, patchSettings) ?: return@forEach
                    val laneIdentity = ControllerDefinitions.storageIdFor(controllerId) to ccNumber.toString()
                    if (!resolvedControllerIds.add(laneIdentity)) return@forEach
                    // After sorting by step, writing into a map keyed by step keeps only the last
                    // point per step. LinkedHashMap keeps the steps ascending. Values go through
                    // the definition's playback mapping and are clamped to 0..127.
                    val deduped = linkedMapOf<Int, Int>()
                    lane.sortedBy { it.step }.forEach { point ->
                        deduped[point.step] = definition.playbackValue(point.value).coerceIn(0, 127)
                    }
                    deduped.forEach { (step, value) ->
                        val frame = floorStepToFrame(patternStep + (step - contentOffsetSteps).coerceAtLeast(0))
                        events += RenderEvent(
                            frame = frame,
                            order = 0,
                            routeKey = routePrefix,
                            isController = true,
                            controllerNumber = ccNumber,
                            controllerValue = value,
                            pitch = 0,
                            velocity = 0,
                            program = spec.selectedProgram.coerceIn(0, 127),
                            bank = spec.selectedBank.coerceAtLeast(0),
                            pan = pan,
                            level = level,
                            soundfontPath = soundfontPath,
                            patchSettings = patchSettings,
                        )
                    }
                }
            }
        }

        // The plan is accepted with at least one note or at least one controller event; otherwise
        // IllegalArgumentException.
        require(noteCount > 0 || events.any { it.isController }) {
            "当前没有 MIDI 内容可导出。"
        }

        // Events are sorted by frame, then order. sortedWith is stable, so events with equal frame
        // and order keep the order they were built in.
        return RenderPlan(
            events = events.sortedWith(compareBy<RenderEvent> { it.frame }.thenBy { it.order }),
            totalFrames = totalFrames,
            noteCount = noteCount,
        )
    }

    /**
     * A clip ends at its start plus the larger of its pattern's content length and its resolved
     * length. The song end is the latest clip end, converted to frames with ceil and optionally
     * extended by the tail. At 120 BPM with a song end at step 1024: ceil(1024 * 93.75) = 96000
     * frames, plus 96000 with keepTail.
     */
    private fun computeSongTotalFrames(
        framesPerStep: Double,
        keepTail: Boolean,
    ): Long {
        val patternById = AppRepository.patterns.associateBy { it.id }
        var songEndStep = 0
        AppRepository.getArrangerClipsCopy().forEach { clip ->
            val sourcePattern = patternById[clip.patternId] ?: return@forEach
            val contentBars = AppRepository.getPatternContentBars(sourcePattern)
            val contentSteps = contentBars * Timing.STEPS_PER_BAR
            val endStep = clip.resolvedStartStep() + clip.resolvedLengthSteps(contentSteps)
            songEndStep = max(max(songEndStep, clip.resolvedStartStep() + contentSteps), endStep)
        }
        // Always at least one frame.
        val baseFrames = ceil(songEndStep * framesPerStep).toLong().coerceAtLeast(1L)
        val tailFrames = if (keepTail) (SAMPLE_RATE * KEEP_TAIL_SECONDS).toLong() else 0L
        return baseFrames + tailFrames
    }

    /**
     * Project "My:Song", track index 2 and extension "wav" give "My_Song_Track_3.wav".
     */
    private fun buildStemFileName(
        track: Int,
        extension: String,
    ): String {
        return "${sanitizeFileName(AppRepository.getCurrentProjectName())}_Track_${track + 1}.$extension"
    }

    /**
     * Returns arranger track indices that have at least one clip whose pattern has notes,
     * ascending and without duplicates. Controller-only patterns do not make a track exportable.
     * Throws IllegalArgumentException when no track qualifies, so stem exports fail before
     * creating any document.
     */
    private fun collectExportableTracks(): List<Int> {
        val patternById = AppRepository.patterns.associateBy { it.id }
        return AppRepository.getArrangerClipsCopy()
            .filter { clip ->
                val pattern = patternById[clip.patternId]
                pattern != null && pattern.notes.isNotEmpty()
            }
            .map { it.track }
            .distinct()
            .sorted()
            .ifEmpty {
                throw IllegalArgumentException("当前 Arranger 没有可导出的 MIDI 内容。")
            }
    }

    /**
     * Turns a tree Uri from the folder picker into the document Uri of that folder, the parent
     * form createDocument takes.
     */
    private fun Uri.buildTreeDocumentUri(): Uri {
        val documentId = DocumentsContract.getTreeDocumentId(this)
        return DocumentsContract.buildDocumentUriUsingTree(this, documentId)
    }

    /**
     * use closes both streams even if the copy throws. A null stream from the resolver raises
     * IllegalStateException.
     */
    private fun ContentResolver.copyTempToUri(
        tempFile: File,
        targetUri: Uri,
    ) {
        openOutputStream(targetUri)?.use { output ->
            tempFile.inputStream().use { input ->
                input.copyTo(output)
                output.flush()
            }
        } ?: error("无法打开目标导出文件。")
    }

    /**
     * Each label is used both as progress text and as the full-song MIDI summary.
     */
    private fun midiModeLabel(midiMode: MidiExportMode): String {
        return when (midiMode) {
            MidiExportMode.SEPARATE_FILES -> "Separate MIDI Files"
            MidiExportMode.TYPE_0 -> "MIDI Type 0"
            MidiExportMode.TYPE_1 -> "MIDI Type 1"
        }
    }

    /**
     * Builds the song plan and serialises it in the chosen format. exportStemMidis reaches this
     * only with TYPE_0, so SEPARATE_FILES throws here.
     */
    private fun buildMidiBytes(
        trackFilter: Int?,
        midiMode: MidiExportMode,
    ): ByteArray {
        val songPlan = buildMidiSongPlan(trackFilter = trackFilter)
        return when (midiMode) {
            MidiExportMode.TYPE_0 -> buildMidiType0Bytes(songPlan = songPlan)
            MidiExportMode.TYPE_1 -> buildMidiType1Bytes(songPlan = songPlan)
            MidiExportMode.SEPARATE_FILES -> error("Separate MIDI Files 模式应当逐轨分别导出。")
        }
    }

    /**
     * Builds a format 0 file: all track plans share one MTrk chunk. Events are collected with an
     * absolute tick and a sort key, sorted, then written as delta times. At tick 0 the meta events
     * (negative keys) come first, then per-channel setup (channel*20 up to +6, at most 306). At
     * any tick the order is controllers (500+), pitch bends (700+), note-offs (900+), then
     * note-ons (1000+).
     */
    private fun buildMidiType0Bytes(songPlan: MidiSongPlan): ByteArray {
        val timedEvents = mutableListOf<TimedMidiEvent>()
        // A blank project name falls back to "SMESequencer" for the track-name meta.
        val songName = AppRepository.getCurrentProjectName().ifBlank { "SMESequencer" }
        timedEvents += TimedMidiEvent(tick = 0L, order = -100, bytes = metaTrackName(songName))
        // Set-tempo meta FF 51 03 holds microseconds per quarter in 3 big-endian bytes. At 120
        // BPM: 60000000 / 120 = 500000 = 0x07A120.
        timedEvents += TimedMidiEvent(tick = 0L, order = -90, bytes = (60_000_000 / songPlan.bpm.coerceAtLeast(1)).let { byteArrayOf(0xFF.toByte(), 0x51, 3, (it ushr 16).toByte(), (it ushr 8).toByte(), it.toByte()) })
        // Time signature 4/4 with 24 clocks per click and 8 thirty-seconds per quarter; the next
        // line is key signature 0 sharps or flats, major.
        timedEvents += TimedMidiEvent(tick = 0L, order = -80, bytes = byteArrayOf(0xFF.toByte(), 0x58, 4, 4, 2, 24, 8))
        timedEvents += TimedMidiEvent(tick = 0L, order = -70, bytes = byteArrayOf(0xFF.toByte(), 0x59, 2, 0, 0))
        songPlan.tracks.forEach { track ->
            val channel = track.channel and 0x0F
            // The bank is split into CC0 (MSB) and CC32 (LSB) 7-bit values: bank 130 gives MSB 1,
            // LSB 2. Drum tracks send bank 0/0 and no program change.
            val bankMsb = if (track.isDrumTrack) 0 else (track.bank ushr 7) and 0x7F
            val bankLsb = if (track.isDrumTrack) 0 else track.bank and 0x7F
            val setupOrder = channel * 20
            timedEvents += TimedMidiEvent(0L, setupOrder, byteArrayOf((0xB0 or channel).toByte(), 0, bankMsb.toByte()))
            timedEvents += TimedMidiEvent(0L, setupOrder + 1, byteArrayOf((0xB0 or channel).toByte(), 32, bankLsb.toByte()))
            timedEvents += TimedMidiEvent(0L, setupOrder + 2, byteArrayOf((0xB0 or channel).toByte(), 10, track.pan.toByte()))
            // The level goes to the CC the patch uses for level; the other of CC7 and CC11 is set
            // to 127.
            if (track.levelController == 7) {
                timedEvents += TimedMidiEvent(0L, setupOrder + 3, byteArrayOf((0xB0 or channel).toByte(), 7, track.level.toByte()))
                timedEvents += TimedMidiEvent(0L, setupOrder + 4, byteArrayOf((0xB0 or channel).toByte(), 11, 127))
            } else {
                timedEvents += TimedMidiEvent(0L, setupOrder + 3, byteArrayOf((0xB0 or channel).toByte(), 7, 127))
                timedEvents += TimedMidiEvent(0L, setupOrder + 4, byteArrayOf((0xB0 or channel).toByte(), 11, track.level.toByte()))
            }
            if (!track.isDrumTrack) {
                timedEvents += TimedMidiEvent(0L, setupOrder + 5, byteArrayOf((0xC0 or channel).toByte(), track.program.toByte()))
            }
            // Resets pitch bend to the center value: LSB 0, MSB 64, which is 8192.
            timedEvents += TimedMidiEvent(0L, setupOrder + 6, byteArrayOf((0xE0 or channel).toByte(), 0, 64))

            // The controller sort key adds the channel and the low two bits of the CC number. Ties
            // in tick and key keep insertion order because the sort is stable.
            track.controllers.forEach { controller ->
                timedEvents += TimedMidiEvent(
                    tick = controller.tick,
                    order = 500 + channel * 4 + (controller.controller and 0x03),
                    bytes = byteArrayOf((0xB0 or channel).toByte(), controller.controller.toByte(), controller.value.toByte()),
                )
            }
            // The 14-bit value is sent low 7 bits first, then high 7 bits; 8192 becomes 0x00 0x40.
            track.pitchBends.forEach { bend ->
                timedEvents += TimedMidiEvent(
                    tick = bend.tick,
                    order = 700 + channel * 4,
                    bytes = byteArrayOf((0xE0 or channel).toByte(), (bend.value14Bit and 0x7F).toByte(), ((bend.value14Bit ushr 7) and 0x7F).toByte()),
                )
            }
            track.notes.forEach { note ->
                timedEvents += TimedMidiEvent(
                    tick = note.startTick,
                    order = 1000 + channel * 2,
                    bytes = byteArrayOf((0x90 or channel).toByte(), note.pitch.toByte(), note.velocity.toByte()),
                )
                // Note-off, status 0x80, with release velocity 0.
                timedEvents += TimedMidiEvent(
                    tick = note.endTick,
                    order = 900 + channel * 2,
                    bytes = byteArrayOf((0x80 or channel).toByte(), note.pitch.toByte(), 0.toByte()),
                )
            }
        }

        val trackData = ByteArrayOutputStream()
        var lastTick = 0L
        // Each delta is the gap to the previous event's tick, clamped at 0.
        timedEvents
            .sortedWith(compareBy<TimedMidiEvent> { it.tick }.thenBy { it.order })
            .forEach { event ->
                trackData.writeVarLen((event.tick - lastTick).coerceAtLeast(0L))
                trackData.write(event.bytes)
                lastTick = event.tick
            }
        // An end-of-track meta after a zero delta closes the chunk.
        trackData.writeVarLen(0)
        trackData.write(byteArrayOf(0xFF.toByte(), 0x2F, 0))

        // Header "MThd" with length 6, format 0, one track, and division ticksPerQuarter (480).
        val trackChunk = wrapMidiTrackChunk(trackData.toByteArray())
        val midiBytes = ByteArrayOutputStream()
        midiBytes.write("MThd".toByteArray(Charsets.US_ASCII))
        midiBytes.writeIntBe(6)
        midiBytes.writeShortBe(0)
        midiBytes.writeShortBe(1)
        midiBytes.writeShortBe(songPlan.ticksPerQuarter)
        midiBytes.write(trackChunk)
        return midiBytes.toByteArray()
    }

    /**
     * Format 1: the tempo track comes first, then one chunk per track plan, so ntrks is the plan
     * count plus one.
     */
    private fun buildMidiType1Bytes(songPlan: MidiSongPlan): ByteArray {
        val tracks = mutableListOf<ByteArray>()
        tracks += buildMidiTempoTrack(songPlan.bpm)
        songPlan.tracks.forEach { track ->
            tracks += buildMidiTrackChunk(track)
        }
        val midiBytes = ByteArrayOutputStream()
        midiBytes.write("MThd".toByteArray(Charsets.US_ASCII))
        midiBytes.writeIntBe(6)
        midiBytes.writeShortBe(1)
        midiBytes.writeShortBe(tracks.size)
        midiBytes.writeShortBe(songPlan.ticksPerQuarter)
        tracks.forEach { trackChunk ->
            midiBytes.write(trackChunk)
        }
        return midiBytes.toByteArray()
    }

    /**
     * Conductor track with tempo, 4/4 time signature, key signature and end of track, all at tick
     * 0. Tempo bytes are written singly, since write(Int) keeps only the low 8 bits.
     */
    private fun buildMidiTempoTrack(bpm: Int): ByteArray {
        val microsPerQuarter = 60_000_000 / bpm.coerceAtLeast(1)
        val trackData = ByteArrayOutputStream()
        trackData.writeVarLen(0)
        trackData.write(byteArrayOf(0xFF.toByte(), 0x51, 3))
        trackData.write((microsPerQuarter ushr 16) and 0xFF)
        trackData.write((microsPerQuarter ushr 8) and 0xFF)
        trackData.write(microsPerQuarter and 0xFF)
        trackData.writeVarLen(0)
        trackData.write(byteArrayOf(0xFF.toByte(), 0x58, 4, 4, 2, 24, 8))
        trackData.writeVarLen(0)
        trackData.write(byteArrayOf(0xFF.toByte(), 0x59, 2, 0, 0))
        trackData.writeVarLen(0)
        trackData.write(byteArrayOf(0xFF.toByte(), 0x2F, 0))
        return wrapMidiTrackChunk(trackData.toByteArray())
    }

    /**
     * Builds one MTrk for a single track plan. At tick 0 come the name meta, bank, pan, level,
     * program and pitch-bend reset (keys 0..7). Controllers follow (20 plus the CC's low four
     * bits), then pitch bends (40), note-offs (100) and note-ons (200). Events are sorted by tick,
     * then key, and delta-encoded, so note-offs precede note-ons at the same tick.
     */
    private fun buildMidiTrackChunk(trackPlan: MidiTrackPlan): ByteArray {
        val timedEvents = mutableListOf<TimedMidiEvent>()
        val channel = trackPlan.channel and 0x0F
        // Same bank split as Type 0; drum tracks send 0/0.
        val bankMsb = if (trackPlan.isDrumTrack) 0 else (trackPlan.bank ushr 7) and 0x7F
        val bankLsb = if (trackPlan.isDrumTrack) 0 else trackPlan.bank and 0x7F

        timedEvents += TimedMidiEvent(
            tick = 0L,
            order = 0,
            bytes = metaTrackName(trackPlan.name),
        )
        timedEvents += TimedMidiEvent(
            tick = 0L,
            order = 1,
            bytes = byteArrayOf((0xB0 or channel).toByte(), 0, bankMsb.toByte()),
        )
        timedEvents += TimedMidiEvent(
            tick = 0L,
            order = 2,
            bytes = byteArrayOf((0xB0 or channel).toByte(), 32, bankLsb.toByte()),
        )
        timedEvents += TimedMidiEvent(
            tick = 0L,
            order = 3,
            bytes = byteArrayOf((0xB0 or channel).toByte(), 10, trackPlan.pan.toByte()),
        )
        // Level goes to CC7 or CC11 according to levelController; the other is set to 127.
        if (trackPlan.levelController == 7) {
            timedEvents += TimedMidiEvent(
                tick = 0L,
                order = 4,
                bytes = byteArrayOf((0xB0 or channel).toByte(), 7, trackPlan.level.toByte()),
            )
            timedEvents += TimedMidiEvent(
                tick = 0L,
                order = 5,
                bytes = byteArrayOf((0xB0 or channel).toByte(), 11, 127.toByte()),
            )
        } else {
            timedEvents += TimedMidiEvent(
                tick = 0L,
                order = 4,
                bytes = byteArrayOf((0xB0 or channel).toByte(), 7, 127.toByte()),
            )
            timedEvents += TimedMidiEvent(
                tick = 0L,
                order = 5,
                bytes = byteArrayOf((0xB0 or channel).toByte(), 11, trackPlan.level.toByte()),
            )
        }
        if (!trackPlan.isDrumTrack) {
            timedEvents += TimedMidiEvent(
                tick = 0L,
                order = 6,
                bytes = byteArrayOf((0xC0 or channel).toByte(), trackPlan.program.toByte()),
            )
        }
        timedEvents += TimedMidiEvent(
            tick = 0L,
            order = 7,
            bytes = byteArrayOf((0xE0 or channel).toByte(), 0, 64),
        )

        trackPlan.controllers.forEach { controller ->
            timedEvents += TimedMidiEvent(
                tick = controller.tick,
                order = 20 + (controller.controller and 0x0F),
                bytes = byteArrayOf((0xB0 or channel).toByte(), controller.controller.toByte(), controller.value.toByte()),
            )
        }

        trackPlan.pitchBends.forEach { bend ->
            timedEvents += TimedMidiEvent(
                tick = bend.tick,
                order = 40,
                bytes = byteArrayOf((0xE0 or channel).toByte(), (bend.value14Bit and 0x7F).toByte(), ((bend.value14Bit ushr 7) and 0x7F).toByte()),
            )
        }

        trackPlan.notes.forEach { note ->
            timedEvents += TimedMidiEvent(
                tick = note.startTick,
                order = 200,
                bytes = byteArrayOf((0x90 or channel).toByte(), note.pitch.toByte(), note.velocity.toByte()),
            )
            timedEvents += TimedMidiEvent(
                tick = note.endTick,
                order = 100,
                bytes = byteArrayOf((0x80 or channel).toByte(), note.pitch.toByte(), 0.toByte()),
            )
        }

        val trackData = ByteArrayOutputStream()
        var lastTick = 0L
        timedEvents
            .sortedWith(compareBy<TimedMidiEvent> { it.tick }.thenBy { it.order })
            .forEach { event ->
                trackData.writeVarLen((event.tick - lastTick).coerceAtLeast(0L))
                trackData.write(event.bytes)
                lastTick = event.tick
            }
        // A trailing end-of-track with zero delta.
        trackData.writeVarLen(0L)
        trackData.write(byteArrayOf(0xFF.toByte(), 0x2F, 0))
        return wrapMidiTrackChunk(trackData.toByteArray())
    }

    /**
     * Clips are sorted by track, then start, and grouped per track. Each track plan merges notes,
     * CC points and pitch-bend samples from all its clips in absolute ticks. Unlike the audio
     * plan, notes and lanes are read straight from the pattern, and bank, program, pan and level
     * come from the track's first pattern with content. Throws IllegalArgumentException when no
     * clip matches or no track yields any event.
     */
    private fun buildMidiSongPlan(
        trackFilter: Int?,
    ): MidiSongPlan {
        val patternById = AppRepository.patterns.associateBy { it.id }
        val clips = AppRepository.getArrangerClipsCopy()
            .filter { trackFilter == null || it.track == trackFilter }
            .sortedWith(compareBy<SavedArrangerClipData> { it.track }.thenBy { it.startStep })
        require(clips.isNotEmpty()) { "当前没有可导出的 Arranger 内容。" }

        // 256 steps per quarter note.
        val ticksPerStep = TICKS_PER_QUARTER / 256.0

        // Melodic channels; channel 9 is reserved for drum tracks.
        val availableChannels = listOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15)
        // Round-robin position in availableChannels across melodic tracks. The 16th melodic track
        // wraps back to channel 0.
        var nextChannelIndex = 0
        val trackPlans = mutableListOf<MidiTrackPlan>()
        val clipsByTrack = clips.groupBy { it.track }
        // toSortedMap gives ascending arranger track order, which is also the order channels are
        // handed out.
        clipsByTrack.toSortedMap().forEach { (arrangerTrack, clipList) ->
            val notes = mutableListOf<MidiPlanNote>()
            val controllers = mutableListOf<MidiPlanController>()
            val pitchBends = mutableListOf<MidiPlanPitchBend>()
            var firstPattern: PatternData? = null
            var usesDrumChannel = false

            clipList.forEach { clip ->
                val pattern = patternById[clip.patternId] ?: return@forEach
                if (pattern.notes.isEmpty() && pattern.controllerLanes.isEmpty()) return@forEach
                if (firstPattern == null) {
                    firstPattern = pattern
                }
                // Any pattern with bank 128 or higher puts the whole track on drum channel 9.
                if (pattern.selectedBank >= 128) {
                    usesDrumChannel = true
                }
                // The clip start in ticks stays fractional until each event rounds it; step 512
                // gives 960.0.
                val patternTick = clip.resolvedStartStep() * ticksPerStep
                // As in the audio render, only the clip's visible content is exported, shifted by
                // its content offset.
                val contentOffsetSteps = clip.resolvedOffsetSteps()
                val contentEndSteps = contentOffsetSteps + clip.resolvedLengthSteps(pattern.visibleBars * Timing.STEPS_PER_BAR)

                pattern.notes.forEach { note ->
                    val visibleStartStep = maxOf(note.startStep, contentOffsetSteps)
                    val visibleEndStep = minOf(note.startStep + note.lengthSteps.coerceAtLeast(1), contentEndSteps)
                    if (visibleEndStep <= visibleStartStep) return@forEach
                    // With offset 32, a note visible from 32 to 40 and clip start tick 960:
                    // startTick 960 and endTick 960 + 8 * 1.875 = 975.
                    val startTick = (visibleStartStep - contentOffsetSteps) * ticksPerStep + patternTick
                    val endTick = startTick + (visibleEndStep - visibleStartStep) * ticksPerStep
                    // After rounding, endTick is at least one tick past startTick. Velocity is
                    // clamped to 1..127 because a MIDI note-on with velocity 0 acts as a note-off.
                    notes += MidiPlanNote(
                        startTick = startTick.roundToLong(),
                        endTick = max(startTick.roundToLong() + 1L, endTick.roundToLong()),
                        pitch = note.pitch.coerceIn(0, 127),
                        velocity = note.velocity.coerceIn(1, 127),
                    )
                }

                // Same lane deduplication as the audio plan, done per clip.
                val resolvedControllerIds = linkedSetOf<Pair<String, String>>()
                pattern.controllerLanes.forEach { (controllerId, lane) ->
                    val definition = ControllerDefinitions.byId(controllerId)
                    if (definition.isPitchBend) {
                        val laneIdentity = ControllerDefinitions.storageIdFor(controllerId) to "pitchbend"
                        if (!resolvedControllerIds.add(laneIdentity)) return@forEach
                        ControllerDefinitions.sampledPitchBendSubsteps(
                            points = lane,
                            subdivisionsPerStep = 16,
                        ).forEach { sample ->
                            val tick = (patternTick + (sample.substepIndex / 16.0 - contentOffsetSteps).coerceAtLeast(0.0) * ticksPerStep).roundToLong()
                            pitchBends += MidiPlanPitchBend(
                                tick = tick,
                                value14Bit = ControllerDefinitions.pitchBendRawTo14Bit(sample.rawValue),
                            )
                        }
                        return@forEach
                    }

                    val ccNumber = ControllerDefinitions.resolveMidiCc(controllerId, pattern.patchSettings)
                        ?: return@forEach
                    val laneIdentity = ControllerDefinitions.storageIdFor(controllerId) to ccNumber.toString()
                    if (!resolvedControllerIds.add(laneIdentity)) return@forEach
                    // As in the audio plan, only the last point per step is kept, in ascending
                    // step order.
                    val deduped = linkedMapOf<Int, Int>()
                    lane.sortedBy { it.step }.forEach { point ->
                        deduped[point.step] = definition.playbackValue(point.value).coerceIn(0, 127)
                    }
                    deduped.forEach { (step, value) ->
                        controllers += MidiPlanController(
                            tick = (patternTick + (step - contentOffsetSteps).coerceAtLeast(0) * ticksPerStep).roundToLong(),
                            controller = ccNumber,
                            value = value,
                        )
                    }
                }
            }

            // A plan, and with it a channel, is created only when the track produced events, so
            // empty tracks use up no channel.
            if ((notes.isNotEmpty() || controllers.isNotEmpty() || pitchBends.isNotEmpty()) && firstPattern != null) {
                val channel = when {
                    usesDrumChannel -> 9
                    else -> {
                        val selected = availableChannels[nextChannelIndex % availableChannels.size]
                        nextChannelIndex += 1
                        selected
                    }
                }
                // firstPattern is a var captured by the lambda, so it is read into a local here to
                // get a non-null value.
                val pattern = firstPattern ?: return@forEach
                val patchSettings = pattern.patchSettings
                // The name comes from UiNaming for the arranger track. levelController is 7 when
                // levelCcMode is "CC7" and 11 otherwise.
                trackPlans += MidiTrackPlan(
                    arrangerTrack = arrangerTrack,
                    channel = channel,
                    notes = notes.sortedWith(compareBy<MidiPlanNote> { it.startTick }.thenBy { it.pitch }),
                    controllers = controllers.sortedWith(compareBy<MidiPlanController> { it.tick }.thenBy { it.controller }),
                    pitchBends = pitchBends.sortedBy { it.tick },
                    name = UiNaming.defaultTrackName(arrangerTrack),
                    bank = pattern.selectedBank.coerceAtLeast(0),
                    program = pattern.selectedProgram.coerceIn(0, 127),
                    pan = patchSettings.pan.coerceIn(0, 127),
                    level = patchSettings.level.coerceIn(0, 127),
                    levelController = if (patchSettings.levelCcMode == "CC7") 7 else 11,
                    isDrumTrack = usesDrumChannel,
                )
            }
        }

        require(trackPlans.isNotEmpty()) { "当前没有 MIDI 内容可导出。" }
        return MidiSongPlan(
            tracks = trackPlans,
            bpm = AppRepository.getBpm().coerceAtLeast(1),
            ticksPerQuarter = TICKS_PER_QUARTER,
        )
    }

    /**
     * Track-name meta FF 03, then a variable-length byte count, then the UTF-8 bytes. The length
     * counts bytes, so a multi-byte character adds more than one.
     */
    private fun metaTrackName(name: String): ByteArray {
        val nameBytes = name.toByteArray(Charsets.UTF_8)
        return ByteArrayOutputStream().use { buffer ->
            buffer.write(0xFF)
            buffer.write(0x03)
            buffer.writeVarLen(nameBytes.size.toLong())
            buffer.write(nameBytes)
            buffer.toByteArray()
        }
    }

    /**
     * Chunk layout: "MTrk", body length as a 4-byte big-endian int, then the body.
     */
    private fun wrapMidiTrackChunk(trackBody: ByteArray): ByteArray {
        return ByteArrayOutputStream().use { buffer ->
            buffer.write("MTrk".toByteArray(Charsets.US_ASCII))
            buffer.writeIntBe(trackBody.size)
            buffer.write(trackBody)
            buffer.toByteArray()
        }
    }

    /**
     * Stops the live audio engine and restarts the native engine at 48 kHz. It then loops: render
     * up to the next event frame or CHUNK_FRAMES ahead, whichever is nearer, write the PCM, and
     * dispatch every event at the frame reached. Because chunks end on event frames, each event
     * applies at its exact frame. The header is written last, once the data size is known.
     */
    private fun renderPlanToTempWav(
        plan: RenderPlan,
        tempFile: File,
        progress: (String) -> Unit,
    ) {
        require(NativeSoundFontEngine.isAvailable()) {
            "当前 native SoundFont 引擎不可用，无法导出音频。"
        }
        // Stopping the live engine and any earlier native session (errors ignored) before init
        // gives the offline session a fresh start. check throws if init fails.
        AppAudioEngine.shutdown()
        runCatching { NativeSoundFontEngine.shutdown() }
        check(NativeSoundFontEngine.init(SAMPLE_RATE)) { "" }
        NativeSoundFontEngine.allNotesOff()
        progress("开始离线渲染…")

        // The engine is released whether rendering succeeds or fails.
        try {
            // setLength(0) truncates the temp file. The 44 zero bytes reserve room for the header
            // written at the end.
            RandomAccessFile(tempFile, "rw").use { raf ->
                raf.setLength(0L)
                repeat(44) { raf.write(0) }

                val shortBuffer = ShortArray(CHUNK_FRAMES * CHANNELS)
                val pcmBuffer = ByteArray(CHUNK_FRAMES * CHANNELS * BYTES_PER_SAMPLE)
                var currentFrame = 0L
                var renderedFrames = 0L
                var eventIndex = 0
                var nextProgressFrame = 0L

                // Events at frame 0 are dispatched before the first render, so they affect the
                // first sample.
                while (eventIndex < plan.events.size && plan.events[eventIndex].frame == 0L) {
                    dispatchRenderEvent(plan.events[eventIndex])
                    eventIndex += 1
                }

                while (currentFrame < plan.totalFrames) {
                    // Long.MAX_VALUE once no events remain, leaving totalFrames and the chunk size
                    // as the only bounds. At frame 1000 with the next event at 1500, min(total,
                    // 1500, 2024) renders 500 frames, then dispatches that event.
                    val nextEventFrame = if (eventIndex < plan.events.size) plan.events[eventIndex].frame else Long.MAX_VALUE
                    val targetFrame = minOf(
                        plan.totalFrames,
                        nextEventFrame,
                        currentFrame + CHUNK_FRAMES,
                    )
                    val framesToRender = (targetFrame - currentFrame).toInt()
                    // Zero frames means an event sits at the current frame. It is dispatched, and
                    // the loop tries again without advancing.
                    if (framesToRender <= 0) {
                        while (eventIndex < plan.events.size && plan.events[eventIndex].frame == currentFrame) {
                            dispatchRenderEvent(plan.events[eventIndex])
                            eventIndex += 1
                        }
                        continue
                    }

                    // A render that throws or returns 0 or less becomes silence for this chunk, so
                    // the file keeps its length and timing.
                    val rendered = runCatching {
                        NativeSoundFontEngine.render(shortBuffer, framesToRender)
                    }.getOrDefault(0)
                    if (rendered <= 0) {
                        shortBuffer.fill(0, 0, framesToRender * CHANNELS)
                    }

                    // Only framesToRender * 2 samples are converted and written; the rest of both
                    // buffers is ignored.
                    shortsToLittleEndianBytes(shortBuffer, framesToRender * CHANNELS, pcmBuffer)
                    raf.write(pcmBuffer, 0, framesToRender * CHANNELS * BYTES_PER_SAMPLE)
                    renderedFrames += framesToRender
                    currentFrame += framesToRender.toLong()

                    // Progress is reported about every half second of audio (24000 frames), using
                    // integer percent: 48000 of 192000 frames gives 25%.
                    if (currentFrame >= nextProgressFrame) {
                        val percent = ((currentFrame * 100L) / plan.totalFrames.coerceAtLeast(1L)).toInt().coerceIn(0, 100)
                        progress("离线渲染中… ${percent}%")
                        nextProgressFrame = currentFrame + SAMPLE_RATE / 2L
                    }

                    while (eventIndex < plan.events.size && plan.events[eventIndex].frame == currentFrame) {
                        dispatchRenderEvent(plan.events[eventIndex])
                        eventIndex += 1
                    }
                }

                // Releases held notes, then patches the header with the real data size. This runs
                // only on success; the finally repeats the engine cleanup.
                NativeSoundFontEngine.allNotesOff()
                writeWaveHeader(raf, renderedFrames * CHANNELS * BYTES_PER_SAMPLE)
            }
        } finally {
            // Runs after failures too. runCatching keeps a cleanup error from replacing the
            // original exception. The live AppAudioEngine is not restarted here.
            runCatching { NativeSoundFontEngine.allNotesOff() }
            runCatching { NativeSoundFontEngine.shutdown() }
        }
    }

    /**
     * The soundfont path comes from the event or, when that is null, the bundled default. If the
     * result is null or blank, the event is dropped. Controllers go to sendPitchBend or
     * sendControl, note-ons to noteOn with every patch parameter, and note-offs to noteOff by
     * token.
     */
    private fun dispatchRenderEvent(event: RenderEvent) {
        val resolvedSoundfontPath = (event.soundfontPath ?: AppRepository.getBundledDefaultSoundfontPath())
            .orEmpty()
        if (resolvedSoundfontPath.isBlank()) return

        if (event.isController) {
            if (event.isPitchBend) {
                // The value is clamped to 14 bits (0..16383), and a fixed last argument of 2f is
                // passed.
                NativeSoundFontEngine.sendPitchBend(
                    event.routeKey,
                    resolvedSoundfontPath,
                    event.bank.coerceAtLeast(0),
                    event.program.coerceIn(0, 127),
                    event.pitchBendValue14Bit.coerceIn(0, 0x3FFF),
                    2f,
                )
            } else {
                NativeSoundFontEngine.sendControl(
                    event.routeKey,
                    resolvedSoundfontPath,
                    event.bank.coerceAtLeast(0),
                    event.program.coerceIn(0, 127),
                    event.controllerNumber.coerceIn(0, 127),
                    event.controllerValue.coerceIn(0, 127),
                )
            }
            return
        }

        if (event.isNoteOn) {
            // Lane overrides take precedence over the layer's pan, level and modulation. Every
            // value is clamped to 0..127 again here.
            NativeSoundFontEngine.noteOn(
                event.routeKey,
                event.token,
                resolvedSoundfontPath,
                event.bank.coerceAtLeast(0),
                event.program.coerceIn(0, 127),
                event.pitch.coerceIn(0, 127),
                event.velocity.coerceIn(0, 127),
                (event.panOverride ?: event.pan).coerceIn(0, 127),
                (event.levelOverride ?: event.level).coerceIn(0, 127),
                event.patchSettings.channelVolume.coerceIn(0, 127),
                if (event.patchSettings.levelCcMode == "CC7") 7 else 11,
                (event.modulationOverride ?: event.patchSettings.modulation).coerceIn(0, 127),
                event.patchSettings.filterCutoff.coerceIn(0, 127),
                event.patchSettings.filterResonance.coerceIn(0, 127),
                event.patchSettings.ampAttack.coerceIn(0, 127),
                event.patchSettings.ampDecay.coerceIn(0, 127),
                event.patchSettings.ampSustain.coerceIn(0, 127),
                event.patchSettings.ampRelease.coerceIn(0, 127),
                event.patchSettings.filterAttack.coerceIn(0, 127),
                event.patchSettings.filterDecay.coerceIn(0, 127),
                event.patchSettings.filterSustain.coerceIn(0, 127),
                event.patchSettings.filterRelease.coerceIn(0, 127),
                event.patchSettings.filterEnvAmount.coerceIn(0, 127),
                event.patchSettings.filterLfoRate.coerceIn(0, 127),
                event.patchSettings.filterLfoDepth.coerceIn(0, 127),
                event.patchSettings.vibratoRate.coerceIn(0, 127),
                event.patchSettings.vibratoDepth.coerceIn(0, 127),
                event.patchSettings.lfoRate.coerceIn(0, 127),
                event.patchSettings.lfoDepth.coerceIn(0, 127),
            )
        } else {
            // Only the token is needed; it matches the note-on sent with the same token.
            NativeSoundFontEngine.noteOff(event.token)
        }
    }

    /**
     * Skips the 44-byte header written by writeWaveHeader and feeds the raw PCM to the encoder in
     * pcmBufferSize reads. Whatever MP3 bytes each call returns are written, then the encoder's
     * remaining frames are flushed. The encoder is closed in finally whether or not encoding
     * succeeds.
     */
    private fun encodeTempWavToMp3(
        wavFile: File,
        resolver: ContentResolver,
        outputUri: Uri,
        progress: (String) -> Unit,
    ) {
        progress("")
        val encoder = createPureJavaMp3Encoder()
        // PCM size for progress. A file shorter than the header gives 0, and the percent divides
        // by at least 1.
        val totalPcmBytes = (wavFile.length() - 44L).coerceAtLeast(0L)
        var consumedPcmBytes = 0L
        var nextProgressBytes = 0L
        try {
            resolver.openOutputStream(outputUri)?.use { output ->
                wavFile.inputStream().buffered().use { input ->
                    input.skipFully(44)
                    val pcmBuffer = ByteArray(encoder.pcmBufferSize)
                    val mp3Buffer = ByteArray(encoder.mp3BufferSize)
                    while (true) {
                        // A short read is passed on unchanged; the encoder gets exactly the byte
                        // count read.
                        val read = input.read(pcmBuffer)
                        if (read <= 0) break
                        val encoded = encoder.encode(pcmBuffer, 0, read, mp3Buffer)
                        if (encoded > 0) {
                            output.write(mp3Buffer, 0, encoded)
                        }
                        consumedPcmBytes += read
                        // Progress is reported about once per second of PCM: 48000 * 2 * 2 =
                        // 192000 bytes.
                        if (consumedPcmBytes >= nextProgressBytes) {
                            val percent = ((consumedPcmBytes * 100L) / totalPcmBytes.coerceAtLeast(1L)).toInt().coerceIn(0, 100)
                            progress.invoke("${percent}%")
                            nextProgressBytes = consumedPcmBytes + SAMPLE_RATE * CHANNELS * BYTES_PER_SAMPLE
                        }
                    }
                    // finish writes the trailing frames into mp3Buffer and returns their byte
                    // count.
                    val flush = encoder.finish(mp3Buffer)
                    if (flush > 0) {
                        output.write(mp3Buffer, 0, flush)
                    }
                    output.flush()
                }
            } ?: error("无法打开目标 MP3 文件。")
        } finally {
            encoder.close()
        }
    }

    /**
     * Loads the LAME encoder by reflection, trying each package prefix in order; the first that
     * loads every class and builds an encoder is used. The methods are looked up once and wrapped
     * as lambdas in a PureJavaMp3EncoderSession. If every prefix fails, it throws
     * IllegalStateException with the last error as cause and that error's message appended.
     */
    private fun createPureJavaMp3Encoder(): PureJavaMp3EncoderSession {
        val packageCandidates = listOf("net.sourceforge.lame", "")
        var lastError: Throwable? = null
        for (packagePrefix in packageCandidates) {
            try {
                val encoderClass = Class.forName("$packagePrefix.lowlevel.LameEncoder")
                val channelModeClass = Class.forName(packagePrefix + ".mp3.MPEGMode")
                val lameClass = Class.forName("$packagePrefix.mp3.Lame")
                @Suppress("UNCHECKED_CAST")
                val channelModeStereo = java.lang.Enum.valueOf(channelModeClass as Class<out Enum<*>>, "STEREO")
                val qualityHighest = lameClass.getField("QUALITY_HIGHEST").getInt(null)
                // The expected constructor is (AudioFormat, int, MPEGMode, int, boolean). It
                // receives the PCM format, the bitrate in kbps, the channel mode, the quality and
                // a final false.
                val constructor = encoderClass.getConstructor(
                    AudioFormat::class.java,
                    Int::class.javaPrimitiveType,
                    channelModeClass,
                    Int::class.javaPrimitiveType,
                    Boolean::class.javaPrimitiveType,
                )
                // 48 kHz, 16 bits, 2 channels, signed, little-endian: the same layout as the temp
                // WAV data.
                val encoder = constructor.newInstance(
                    AudioFormat(SAMPLE_RATE.toFloat(), BITS_PER_SAMPLE, CHANNELS, true, false),
                    MP3_BITRATE_KBPS,
                    channelModeStereo,
                    qualityHighest,
                    false,
                )
                val getPcmBufferSize = encoderClass.getMethod("getPCMBufferSize")
                val getMp3BufferSize = encoderClass.getMethod("getMP3BufferSize")
                val encodeBuffer = encoderClass.getMethod(
                    "encodeBuffer",
                    ByteArray::class.java,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    ByteArray::class.java,
                )
                val encodeFinish = encoderClass.getMethod("encodeFinish", ByteArray::class.java)
                val closeEncoder = encoderClass.getMethod("close")
                return PureJavaMp3EncoderSession(
                    pcmBufferSize = getPcmBufferSize.invoke(encoder) as Int,
                    mp3BufferSize = getMp3BufferSize.invoke(encoder) as Int,
                    encode = { pcmBuffer, offset, length, mp3Buffer ->
                        encodeBuffer.invoke(encoder, pcmBuffer, offset, length, mp3Buffer) as Int
                    },
                    finish = { mp3Buffer ->
                        encodeFinish.invoke(encoder, mp3Buffer) as Int
                    },
                    close = {
                        closeEncoder.invoke(encoder)
                        Unit
                    },
                )
            } catch (throwable: Throwable) {
                // Catching Throwable also covers class-loading errors, so the next prefix is still
                // tried.
                lastError = throwable
            }
        }
        val suffix = lastError?.message?.let { " ($it)" }.orEmpty()
        throw IllegalStateException(
            "纯 Java MP3 编码器初始化失败，请确认 lame 依赖已同步完成。$suffix",
            lastError,
        )
    }

    /**
     * skip may return 0 before the end of the stream. The loop then reads one byte to make
     * progress or detect the end, and stops early only at end of stream.
     */
    private fun BufferedInputStream.skipFully(bytes: Int) {
        var remaining = bytes.toLong()
        while (remaining > 0L) {
            val skipped = skip(remaining)
            if (skipped <= 0L) {
                if (read() == -1) break
                remaining -= 1L
            } else {
                remaining -= skipped
            }
        }
    }

    /**
     * Writes sampleCount shorts into target as little-endian pairs, low byte first; -2 (0xFFFE)
     * becomes FE FF. target must hold at least 2 * sampleCount bytes.
     */
    private fun shortsToLittleEndianBytes(source: ShortArray, sampleCount: Int, target: ByteArray) {
        var byteIndex = 0
        repeat(sampleCount) { index ->
            val sample = source[index].toInt()
            target[byteIndex++] = (sample and 0xFF).toByte()
            target[byteIndex++] = ((sample ushr 8) and 0xFF).toByte()
        }
    }

    /**
     * Overwrites the reserved 44 bytes with a PCM RIFF header: RIFF size 36 + data, a 16-byte fmt
     * chunk with format 1, channels, rate, byte rate, block align and bits, then the data size.
     * One second gives data 192000, RIFF size 192036, byte rate 192000 and block align 4.
     */
    private fun writeWaveHeader(raf: RandomAccessFile, dataBytes: Long) {
        raf.seek(0L)
        // writeBytes writes the low byte of each char, which suits these ASCII tags.
        raf.writeBytes("RIFF")
        raf.writeIntLe((36L + dataBytes).toInt())
        raf.writeBytes("WAVE")
        raf.writeBytes("fmt ")
        raf.writeIntLe(16)
        raf.writeShortLe(1)
        raf.writeShortLe(CHANNELS)
        raf.writeIntLe(SAMPLE_RATE)
        raf.writeIntLe(SAMPLE_RATE * CHANNELS * BYTES_PER_SAMPLE)
        raf.writeShortLe(CHANNELS * BYTES_PER_SAMPLE)
        raf.writeShortLe(BITS_PER_SAMPLE)
        raf.writeBytes("data")
        raf.writeIntLe(dataBytes.toInt())
    }

    /**
     * Little-endian writers for RIFF fields, low byte first.
     */
    private fun RandomAccessFile.writeIntLe(value: Int) {
        write(value and 0xFF)
        write((value ushr 8) and 0xFF)
        write((value ushr 16) and 0xFF)
        write((value ushr 24) and 0xFF)
    }

    private fun RandomAccessFile.writeShortLe(value: Int) {
        write(value and 0xFF)
        write((value ushr 8) and 0xFF)
    }

    /**
     * Big-endian writers for MIDI chunk headers, high byte first.
     */
    private fun ByteArrayOutputStream.writeIntBe(value: Int) {
        write((value ushr 24) and 0xFF)
        write((value ushr 16) and 0xFF)
        write((value ushr 8) and 0xFF)
        write(value and 0xFF)
    }

    private fun ByteArrayOutputStream.writeShortBe(value: Int) {
        write((value ushr 8) and 0xFF)
        write(value and 0xFF)
    }

    // MIDI variable-length quantity: 7 bits per byte, high bit set on all but the last byte.
    private fun ByteArrayOutputStream.writeVarLen(value: Long) {
        // The first loop stacks 7-bit groups in buffer, lowest group at the bottom with no
        // continuation bit and each higher group above it with 0x80 set. The second loop writes
        // from the most significant group down and stops at the byte without 0x80. 200 becomes
        // 0x81 0x48, and 0 becomes a single 0x00.
        var buffer = value and 0x7F
        var remaining = value ushr 7
        while (remaining > 0L) {
            buffer = (buffer shl 8) or ((remaining and 0x7F) or 0x80)
            remaining = remaining ushr 7
        }
        while (true) {
            write((buffer and 0xFF).toInt())
            if ((buffer and 0x80L) != 0L) {
                buffer = buffer ushr 8
            } else {
                break
            }
        }
    }

    /**
     * Replaces '/', ':', '*', '?', '"', '<', '>' and '|' with '_'. A blank result becomes
     * "SMESequencer".
     */
    private fun sanitizeFileName(input: String): String {
        return input.replace(Regex("[\\/:*?\"<>|]"), "_").ifBlank { "SMESequencer" }
    }

    /**
     * frame is an absolute 48 kHz frame, and order breaks ties within a frame (0 controller, 1
     * note-off, 2 note-on). routeKey groups the events of one clip layer, and token pairs a
     * note-on with its note-off. isController with isPitchBend selects pitch bend; otherwise
     * controllerNumber and controllerValue form a CC. The overrides, when set, replace pan, level
     * and modulation at note-on.
     */
    data class RenderEvent(
        val frame: Long,
        val order: Int,
        val routeKey: String,
        val token: String = "",
        val isNoteOn: Boolean = false,
        val isController: Boolean = false,
        val isPitchBend: Boolean = false,
        val controllerNumber: Int = -1,
        val controllerValue: Int = 0,
        val pitchBendValue14Bit: Int = 8192,
        val modulationOverride: Int? = null,
        val levelOverride: Int? = null,
        val panOverride: Int? = null,
        val pitch: Int,
        val velocity: Int,
        val program: Int,
        val bank: Int,
        val pan: Int,
        val level: Int,
        val soundfontPath: String?,
        val patchSettings: PatchSettingsData,
    )

    /**
     * Events sorted by frame and order, the output length in frames including any tail, and the
     * number of note pairs.
     */
    private data class RenderPlan(
        val events: List<RenderEvent>,
        val totalFrames: Long,
        val noteCount: Int,
    )

    /**
     * Per-arranger-track MIDI data with absolute ticks. channel is 0..15, with 9 used only for
     * drum tracks, and levelController is the CC number (7 or 11) that carries level.
     */
    private data class MidiTrackPlan(
        val arrangerTrack: Int,
        val channel: Int,
        val notes: List<MidiPlanNote>,
        val controllers: List<MidiPlanController>,
        val pitchBends: List<MidiPlanPitchBend>,
        val name: String,
        val bank: Int,
        val program: Int,
        val pan: Int,
        val level: Int,
        val levelController: Int,
        val isDrumTrack: Boolean,
    )

    /**
     * A whole MIDI export: track plans in arranger track order, plus BPM and division.
     */
    private data class MidiSongPlan(
        val tracks: List<MidiTrackPlan>,
        val bpm: Int,
        val ticksPerQuarter: Int,
    )

    /**
     * A note in absolute ticks, with endTick always greater than startTick.
     */
    data class MidiPlanNote(
        val startTick: Long,
        val endTick: Long,
        val pitch: Int,
        val velocity: Int,
    )

    /**
     * One CC point at an absolute tick, value 0..127.
     */
    data class MidiPlanController(
        val tick: Long,
        val controller: Int,
        val value: Int,
    )

    /**
     * One pitch-bend sample, 0..16383 with 8192 as center.
     */
    data class MidiPlanPitchBend(
        val tick: Long,
        val value14Bit: Int,
    )

    /**
     * Raw MIDI message or meta bytes, with an absolute tick and a sort key. Delta times are added
     * only when the chunk is written.
     */
    private data class TimedMidiEvent(
        val tick: Long,
        val order: Int,
        val bytes: ByteArray,
    )

    /**
     * encode(pcm, offset, length, mp3Out) and finish(mp3Out) return the number of bytes written
     * into mp3Out. close releases the encoder, and the buffer sizes are queried once at creation.
     */
    private data class PureJavaMp3EncoderSession(
        val pcmBufferSize: Int,
        val mp3BufferSize: Int,
        val encode: (ByteArray, Int, Int, ByteArray) -> Int,
        val finish: (ByteArray) -> Int,
        val close: () -> Unit,
    )
}
