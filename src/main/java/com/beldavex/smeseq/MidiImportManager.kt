/*
 * Reads a Standard MIDI File from a content URI, optionally wrapped in a RIFF RMID container, and
 * turns each track into per-channel notes, controller points, programs and banks on a grid of 256
 * steps per quarter note. It then writes a chosen subset of that data into a pattern held by
 * AppRepository. parse loads the bytes, and parseBytes unwraps them and runs a strict pass,
 * retrying in tolerant mode only when no notes come out. parseBytesInternal walks every event with
 * a ByteReader and fills one MutableTrackState per track. importIntoRepository picks or creates
 * the target pattern and either merges everything into one channel or creates one channel per
 * track and source channel. It finishes by shifting the pattern to start at step zero, widening
 * its visible bars and choosing the selected channel.
 */
package com.beldavex.smeseq

import android.content.Context
import android.net.Uri
import java.io.EOFException
import java.io.InputStream
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.text.Charsets

object MidiImportManager {
    /**
     * Fixed grid resolution that ignores the file's own division; for example, with division 480,
     * tick 960 is two quarters and becomes step 512.
     */
    private const val STEP_PER_QUARTER = 256.0

    /**
     * division is the header's ticks per quarter note. bpm is the first Set Tempo met while
     * reading tracks in order, already rounded and clamped to 20..400, or null when the file has
     * none.
     */
    data class ParsedMidiFile(
        val fileName: String,
        val formatType: Int,
        val division: Int,
        val trackInfos: List<MidiTrackInfo>,
        val bpm: Int?
    )

    /**
     * One MTrk chunk after parsing, with maps keyed by MIDI channel 0..15. channelPrograms and
     * channelBanks hold entries only for channels in activeChannels.
     */
    data class MidiTrackInfo(
        val index: Int,
        val name: String,
        val notesByChannel: Map<Int, List<MidiNoteData>>,
        val controllerLanesByChannel: Map<Int, Map<String, List<ControllerPointData>>>,
        val channelPrograms: Map<Int, Int>,
        val channelBanks: Map<Int, Int>,
        val activeChannels: Set<Int>
    ) {
        /**
         * parseBytesInternal already replaces a blank name with the same one-based label, so this
         * fallback only matters for instances built elsewhere.
         */
        val displayName: String get() = name.ifBlank { "Track ${index + 1}" }
        /**
         * A channel that saw only program changes, bank selects or unsupported controllers has no
         * notes and no lane map, so it counts as empty and is skipped on import.
         */
        fun hasContentForChannel(channel: Int): Boolean {
            return !notesByChannel[channel].isNullOrEmpty() || !controllerLanesByChannel[channel].isNullOrEmpty()
        }
    }

    /**
     * When importAllTracks is false, only the track whose index equals selectedTrackIndex is used,
     * so a null or unknown index imports nothing. When importAllChannels is false, only
     * selectedChannels are considered.
     */
    data class ImportSelection(
        val importAllTracks: Boolean,
        val selectedTrackIndex: Int?,
        val importAllChannels: Boolean,
        val selectedChannels: Set<Int>
    )

    /**
     * createdChannelCount also counts a reused blank channel. bpmApplied is the parsed tempo only
     * when the caller allowed the tempo to be set.
     */
    data class ImportResult(
        val targetPattern: PatternData,
        val createdChannelCount: Int,
        val importedNoteCount: Int,
        val importedControllerPointCount: Int,
        val importedTrackCount: Int,
        val bpmApplied: Int?
    )

    /**
     * The whole stream is read into memory and closed by use before parsing. A null stream from
     * the resolver becomes IllegalArgumentException, and header or chunk errors from parsing
     * propagate to the caller.
     */
    fun parse(context: Context, uri: Uri, fileName: String = "Imported MIDI"): ParsedMidiFile {
        val inputStream: InputStream? = context.contentResolver.openInputStream(uri)
        inputStream ?: throw IllegalArgumentException("Unable to read MIDI file")
        return parseBytes(inputStream.use { stream -> stream.readBytes() }, fileName)
    }

    /**
     * At most two passes run. The strict result wins whenever it has notes; otherwise the tolerant
     * result is used only if it found notes. A file with no notes at all therefore returns the
     * strict result, with its names, tempo and controllers. An exception thrown by the strict pass
     * is not caught here.
     */
    private fun parseBytes(rawBytes: ByteArray, fileName: String): ParsedMidiFile {
        val bytes = unwrapRmidIfNeeded(rawBytes)
        val strict = parseBytesInternal(bytes, fileName, tolerant = false)
        // Counts notes over every track and every channel.
        if (strict.trackInfos.sumOf { track -> track.notesByChannel.values.sumOf { it.size } } > 0) {
            return strict
        }

        // A strict parse without any notes is retried leniently.
        val tolerant = parseBytesInternal(bytes, fileName, tolerant = true)
        val tolerantNoteCount = tolerant.trackInfos.sumOf { track -> track.notesByChannel.values.sumOf { it.size } }
        return if (tolerantNoteCount > 0) tolerant else strict
    }

    /**
     * Reads the header, then exactly trackCount MTrk chunks. Each chunk is copied out and read by
     * its own ByteReader, so events can never run past their chunk's declared length. Ticks
     * accumulate from delta times, and notes are paired per channel and pitch. The tolerant flag
     * only changes how unknown system statuses and a missing running status are handled.
     */
    private fun parseBytesInternal(bytes: ByteArray, fileName: String, tolerant: Boolean): ParsedMidiFile {
        val data = ByteReader(bytes)
        val headerTag = data.readAscii(4)
        if (headerTag != "MThd") throw IllegalArgumentException("Invalid MIDI header")
        // Header and chunk lengths are big-endian. The header needs at least six bytes for format,
        // track count and division; any extra bytes are skipped below.
        val headerLen = data.readInt()
        if (headerLen < 6) throw IllegalArgumentException("Invalid MIDI header length")
        val formatType = data.readUnsignedShort()
        val trackCount = data.readUnsignedShort()
        val timeDivision = data.readUnsignedShort()
        if (headerLen > 6) data.skip(headerLen - 6)
        // A division with the top bit set means SMPTE frame timing in the SMF standard. Zero is
        // also rejected, because division is the divisor in every tick-to-step conversion.
        if (timeDivision <= 0 || (timeDivision and 0x8000) != 0) {
            throw IllegalArgumentException("SMPTE MIDI timing is not supported")
        }

        val tracks = mutableListOf<MidiTrackInfo>()
        // Only the first Set Tempo across all tracks is kept; later tempo changes are ignored.
        var firstSetTempoBpm: Int? = null

        // A missing or mislabelled track chunk throws in both modes, since the tolerant flag only
        // applies inside a chunk.
        repeat(trackCount) { trackIndex ->
            val chunkId = data.readAscii(4)
            if (chunkId != "MTrk") throw IllegalArgumentException("Invalid MIDI track chunk")
            val chunkLen = data.readInt()
            // readBytes throws EOFException when the declared chunk length runs past the end of
            // the file.
            val chunkBytes = data.readBytes(chunkLen)
            val reader = ByteReader(chunkBytes)

            // Running sum of delta times; every track starts again at tick 0.
            var absoluteTick = 0L
            // Running status lets a channel message omit its status byte by reusing the last
            // channel status. It stays null until the first channel status in the track.
            var runningStatus: Int? = null
            val state = MutableTrackState()
            // For each channel, maps a pitch to a queue of note-ons that are waiting for their
            // note-off. The queue pairs overlapping notes of the same pitch first-in, first-out.
            val openNotesByChannelPitch = Array(16) { mutableMapOf<Int, MutableList<OpenNote>>() }

            // The loop ends at the end of the chunk or at an End of Track meta event, whichever
            // comes first.
            events@ while (!reader.isEof()) {
                val delta = reader.readVarLen()
                absoluteTick += delta

                val status: Int
                // A byte with the high bit set is a status byte. Otherwise it is the first data
                // byte of a running-status message and is left unread here. The loop condition
                // guarantees that peek never returns -1 at this point.
                val hasExplicitStatus = reader.peekUnsignedByte() >= 0x80
                if (hasExplicitStatus) {
                    val readStatus = reader.readUnsignedByte()
                    when {
                        readStatus >= 0xF0 -> {
                            status = readStatus
                            // Meta and sysex events keep the current running status.
                            when {
                                readStatus == 0xFF -> {
                                    val metaType = reader.readUnsignedByte()
                                    val metaLen = reader.readVarLen().toInt()
                                    val metaData = reader.readBytes(metaLen)
                                    when (metaType) {
                                        // Track Name text is decoded as UTF-8 and trimmed. A later
                                        // Track Name event in the same track overwrites an earlier
                                        // one.
                                        0x03 -> state.name = String(metaData).trim()
                                        0x2F -> {
                                            // Notes still sounding at End of Track are closed at
                                            // this tick, so notes without a note-off still get a
                                            // length.
                                            flushOpenNotes(openNotesByChannelPitch, absoluteTick, state, timeDivision)
                                            break@events
                                        }
                                        0x51 -> {
                                            if (firstSetTempoBpm == null && metaData.size >= 3) {
                                                // Set Tempo carries microseconds per quarter note as
                                                // three big-endian bytes.
                                                val usPerQuarter = ((metaData[0].toInt() and 0xFF) shl 16) or
                                                    ((metaData[1].toInt() and 0xFF) shl 8) or
                                                    (metaData[2].toInt() and 0xFF)
                                                if (usPerQuarter > 0) {
                                                    // For example, 500000 microseconds per quarter gives
                                                    // 60000000 / 500000 = 120 BPM, and 250000 gives 240.
                                                    // Values outside 20..400 are clamped.
                                                    firstSetTempoBpm = (60_000_000.0 / usPerQuarter).roundToInt().coerceIn(20, 400)
                                                }
                                            }
                                        }
                                    }
                                    // Skips channel-message decoding for meta events and leaves
                                    // runningStatus unchanged.
                                    continue
                                }
                                // System exclusive (F0) and escape (F7) events carry a
                                // variable-length byte count, and that many bytes are skipped.
                                readStatus == 0xF0 || readStatus == 0xF7 -> {
                                    val sysexLen = reader.readVarLen().toInt()
                                    reader.skip(sysexLen)
                                    continue
                                }
                                // Other system statuses consume no payload here and clear
                                // runningStatus. Any data byte that follows then ends the track
                                // through the missing-running-status path.
                                tolerant -> {
                                    runningStatus = null
                                    continue
                                }
                                else -> {
                                    throw IllegalArgumentException("Unsupported MIDI status: $readStatus")
                                }
                            }
                        }
                        else -> {
                            // A channel status (0x80..0xEF) becomes the new running status for
                            // later data-only messages.
                            runningStatus = readStatus
                            status = readStatus
                        }
                    }
                } else {
                    // A data byte with no earlier channel status makes the strict pass throw. In
                    // tolerant mode the track simply stops, and notes opened so far are closed by
                    // the flush after the loop.
                    status = runningStatus
                        ?: if (tolerant) {
                            break@events
                        } else {
                            throw IllegalArgumentException("Missing running status")
                        }
                }

                // The high nibble is the message type and the low nibble is the channel 0..15.
                val messageType = status and 0xF0
                val channel = status and 0x0F
                val data1 = reader.readUnsignedByte()
                // Program change and channel pressure carry one data byte. Every other channel
                // message reads two, including polyphonic aftertouch, which is read and then
                // ignored.
                val needsData2 = !(messageType == 0xC0 || messageType == 0xD0)
                val data2 = if (needsData2) reader.readUnsignedByte() else null

                // Any channel message marks the channel active, even one the when-block ignores,
                // so that channel still gets program and bank entries.
                state.activeChannels += channel

                when (messageType) {
                    // By MIDI convention, a note-on with velocity 0 is treated as a note-off.
                    0x90 -> {
                        val velocity = data2 ?: 0
                        if (velocity <= 0) {
                            handleNoteOff(openNotesByChannelPitch[channel], absoluteTick, channel, data1, velocity, state, timeDivision)
                        } else {
                            // The new note queues behind any same-pitch notes that are still open
                            // on this channel.
                            openNotesByChannelPitch[channel].getOrPut(data1) { mutableListOf() }
                                .add(OpenNote(pitch = data1, startTick = absoluteTick, velocity = velocity))
                        }
                    }

                    0x80 -> {
                        handleNoteOff(openNotesByChannelPitch[channel], absoluteTick, channel, data1, data2 ?: 0, state, timeDivision)
                    }

                    // CC 0 and CC 32 record bank select MSB and LSB for the final bank number.
                    // Only controllers listed in SUPPORTED_CC_TO_LANE_ID become lane points.
                    0xB0 -> {
                        val value = data2 ?: 0
                        when (data1) {
                            0x00 -> state.bankMsbByChannel[channel] = value
                            0x20 -> state.bankLsbByChannel[channel] = value
                        }
                        val laneId = SUPPORTED_CC_TO_LANE_ID[data1]
                        if (laneId != null) {
                            storeControllerPoint(
                                state = state,
                                channel = channel,
                                laneId = laneId,
                                step = ticksToStepStart(absoluteTick, timeDivision),
                                value = value.coerceIn(0, 127)
                            )
                        }
                    }

                    0xC0 -> {
                        state.programByChannel[channel] = data1.coerceIn(0, 127)
                    }

                    0xE0 -> {
                        // Pitch bend sends the LSB in data1 and the MSB in data2. For example,
                        // data1 0 and data2 64 give 8192, the centre, which pitchBend14BitToRaw
                        // maps to 64.
                        val raw = ((data2 ?: 0) shl 7) or (data1 and 0x7F)
                        storeControllerPoint(
                            state = state,
                            channel = channel,
                            laneId = ControllerDefinitions.PITCH_BEND.id,
                            step = ticksToStepStart(absoluteTick, timeDivision),
                            value = pitchBend14BitToRaw(raw)
                        )
                    }
                }
            }

            // Closes notes left open in chunks that end without End of Track, or after a tolerant
            // break. After an End of Track flush the queues are already empty, so this adds
            // nothing.
            flushOpenNotes(openNotesByChannelPitch, absoluteTick, state, timeDivision)
            tracks += MidiTrackInfo(
                index = trackIndex,
                name = state.name.ifBlank { "Track ${trackIndex + 1}" },
                notesByChannel = state.notesByChannel.mapValues { (_, notes) ->
                    notes.sortedWith(compareBy<MidiNoteData> { it.startStep }.thenBy { it.pitch })
                },
                controllerLanesByChannel = state.controllerLanesByChannel,
                channelPrograms = (0..15).filter { it in state.activeChannels }.associateWith { channel ->
                    state.programByChannel[channel].coerceIn(0, 127)
                },
                channelBanks = (0..15).filter { it in state.activeChannels }.associateWith { channel ->
                    val msb = (state.bankMsbByChannel[channel] and 0x7F) shl 7
                    val lsb = (state.bankLsbByChannel[channel] and 0x7F)
                    msb or lsb
                },
                activeChannels = state.activeChannels.toSet()
            )
        }

        return ParsedMidiFile(
            fileName = fileName,
            formatType = formatType,
            division = timeDivision,
            trackInfos = tracks,
            bpm = firstSetTempoBpm
        )
    }

    /**
     * Recognises RIFF files whose form type at bytes 8..11 is RMID. It walks the chunks from
     * offset 12 and returns the payload of the first non-empty data chunk that fits inside the
     * file. In every other case the input comes back unchanged, so the header check in
     * parseBytesInternal reports any problem.
     */
    private fun unwrapRmidIfNeeded(rawBytes: ByteArray): ByteArray {
        if (rawBytes.size < 12) return rawBytes
        val riff = String(rawBytes.copyOfRange(0, 4), Charsets.US_ASCII)
        val signature = String(rawBytes.copyOfRange(8, 12), Charsets.US_ASCII)
        if (riff != "RIFF" || signature != "RMID") return rawBytes

        var offset = 12
        while (offset + 8 <= rawBytes.size) {
            val chunkId = String(rawBytes.copyOfRange(offset, offset + 4), Charsets.US_ASCII)
            // RIFF sizes are little-endian, unlike the big-endian SMF fields.
            val chunkSize = (rawBytes[offset + 4].toInt() and 0xFF) or
                ((rawBytes[offset + 5].toInt() and 0xFF) shl 8) or
                ((rawBytes[offset + 6].toInt() and 0xFF) shl 16) or
                ((rawBytes[offset + 7].toInt() and 0xFF) shl 24)
            val dataStart = offset + 8
            val dataEnd = dataStart + chunkSize
            if (chunkId == "data" && chunkSize > 0 && dataEnd <= rawBytes.size) {
                return rawBytes.copyOfRange(dataStart, dataEnd)
            }
            // RIFF chunks are padded to an even size.
            val nextOffset = dataStart + chunkSize + (chunkSize and 1)
            // Stops when the next offset would not move forward, as happens with a size whose top
            // bit is set and so reads as negative. It also stops when the next offset would pass
            // the end of the data.
            if (nextOffset <= offset || nextOffset > rawBytes.size) {
                break
            }
            offset = nextOffset
        }
        return rawBytes
    }

    /**
     * The target is the given pattern, or the first pattern of a freshly created blank project, or
     * a newly created pattern. The repository's channel setup and editor-state commit run before
     * any channel is touched. preparePatternForEditing runs after every change has been made.
     */
    fun importIntoRepository(
        parsed: ParsedMidiFile,
        selection: ImportSelection,
        intoExistingPattern: PatternData? = null,
        createNewProjectFirst: Boolean = false,
        setProjectBpmFromMidi: Boolean = true
    ): ImportResult {
        val pattern = when {
            intoExistingPattern != null -> intoExistingPattern
            createNewProjectFirst -> {
                AppRepository.createNewBlankProject()
                AppRepository.patterns.first()
            }
            else -> AppRepository.createPattern()
        }

        AppRepository.ensurePatternChannels(pattern)
        AppRepository.commitPatternEditorStateToSelectedChannel(pattern)

        // bpmApplied is parsed.bpm whenever tempo setting is allowed, so it is null when the file
        // had no tempo.
        val bpmApplied = if (setProjectBpmFromMidi) parsed.bpm else null
        if (setProjectBpmFromMidi) {
            parsed.bpm?.let { AppRepository.setBpm(it) }
        }

        val selectedTracks = if (selection.importAllTracks) {
            parsed.trackInfos
        } else {
            // Matches on the track's index field; a null selectedTrackIndex matches no track.
            parsed.trackInfos.filter { it.index == selection.selectedTrackIndex }
        }
        val selectedChannels = if (selection.importAllChannels) {
            (0..15).toSet()
        } else {
            selection.selectedChannels
        }

        var importedNoteCount = 0
        var importedControllerPointCount = 0
        var createdChannels = 0
        var importedTrackCount = 0
        var firstCreatedChannelId: String? = null
        // The selected channel is reused only when a new blank project was just created, no
        // existing pattern was passed, and that channel is the pattern's only channel and holds no
        // content. Because reuse requires intoExistingPattern to be null, the merged branch below
        // always creates a new channel.
        val reuseInitialChannel = createNewProjectFirst &&
            intoExistingPattern == null &&
            isReusableBlankImportChannel(
                pattern = pattern,
                channel = AppRepository.getSelectedChannel(pattern)
            )

        // Importing all tracks into an existing pattern collapses every selected track and channel
        // into one channel named after the file. For example, "song.mid" becomes "song", and a
        // name that is empty before the dot becomes "Imported MIDI".
        if (intoExistingPattern != null && selection.importAllTracks) {
            val channelData = if (reuseInitialChannel) {
                AppRepository.getSelectedChannel(pattern)!!
            } else {
                createImportChannel(pattern)
            }
            firstCreatedChannelId = channelData.id
            channelData.name = parsed.fileName.substringBeforeLast('.').ifBlank { "Imported MIDI" }

            val mergedNotes = mutableListOf<MidiNoteData>()
            val mergedControllerLanes = mutableMapOf<String, MutableList<ControllerPointData>>()
            // Set to the first channel with content, in track order and then ascending channel
            // order. It decides the program and bank of the merged channel.
            var primarySourceChannel: Int? = null

            selectedTracks.forEach { track ->
                var trackAdded = false
                selectedChannels.sorted().forEach { sourceChannel ->
                    if (track.hasContentForChannel(sourceChannel)) {
                        if (primarySourceChannel == null) {
                            primarySourceChannel = sourceChannel
                        }
                        trackAdded = true
                        // Fresh UUIDs keep the channel's notes separate from the parsed data, so
                        // the same ParsedMidiFile can be imported again.
                        mergedNotes += (track.notesByChannel[sourceChannel] ?: emptyList()).map { it.copy(id = UUID.randomUUID().toString()) }
                        // Lanes with the same storage id from different tracks are appended and
                        // re-sorted by step.
                        mergeControllerLanes(mergedControllerLanes, track.controllerLanesByChannel[sourceChannel] ?: emptyMap())
                    }
                }
                if (trackAdded) importedTrackCount += 1
            }

            channelData.notes.clear()
            channelData.notes += mergedNotes.sortedWith(compareBy<MidiNoteData> { it.startStep }.thenBy { it.pitch })
            channelData.controllerLanes.clear()
            channelData.controllerLanes.putAll(mergedControllerLanes)
            assignProgramAndCcModes(channelData, selectedTracks, selectedChannels, primarySourceChannel)
            // Counts one channel even when nothing was merged, because the channel was created
            // regardless.
            createdChannels = 1
            importedNoteCount = channelData.notes.size
            importedControllerPointCount = channelData.controllerLanes.values.sumOf { it.size }
        } else {
            // Each track and source channel with content gets its own channel. Only the first of
            // them may be the reused blank channel.
            selectedTracks.forEach { track ->
                var tracksAdded = false
                selectedChannels.sorted().forEach { sourceChannel ->
                    if (track.hasContentForChannel(sourceChannel)) {
                        val channelData = if (reuseInitialChannel && createdChannels == 0) {
                            AppRepository.getSelectedChannel(pattern)!!
                        } else {
                            createImportChannel(pattern)
                        }
                        if (firstCreatedChannelId == null) {
                            firstCreatedChannelId = channelData.id
                        }
                        channelData.name = buildImportedChannelName(track, sourceChannel, parsed.formatType)
                        channelData.notes.clear()
                        channelData.notes += (track.notesByChannel[sourceChannel] ?: emptyList()).map {
                            it.copy(id = UUID.randomUUID().toString())
                        }
                        channelData.controllerLanes.clear()
                        channelData.controllerLanes.putAll(
                            deepCopyControllerLanes(track.controllerLanesByChannel[sourceChannel] ?: emptyMap())
                        )
                        // Program, bank and CC modes come from this single track and source
                        // channel.
                        assignProgramAndCcModes(channelData, listOf(track), setOf(sourceChannel), sourceChannel)
                        createdChannels += 1
                        importedNoteCount += channelData.notes.size
                        importedControllerPointCount += channelData.controllerLanes.values.sumOf { it.size }
                        tracksAdded = true
                    }
                }
                if (tracksAdded) importedTrackCount += 1
            }
        }

        // Normalisation shifts and selects across the whole pattern. Afterwards, the first channel
        // created here overrides that selection if it is still in the pattern.
        normalizeImportedPattern(pattern)
        firstCreatedChannelId?.let { channelId ->
            if (pattern.channels.any { it.id == channelId }) {
                pattern.selectedChannelId = channelId
            }
        }
        AppRepository.preparePatternForEditing(pattern)

        return ImportResult(
            targetPattern = pattern,
            createdChannelCount = createdChannels,
            importedNoteCount = importedNoteCount,
            importedControllerPointCount = importedControllerPointCount,
            importedTrackCount = importedTrackCount,
            bpmApplied = bpmApplied
        )
    }

    /**
     * Pops the oldest open note of this pitch, and a note-off with nothing open is ignored. The
     * start is floored and the end is ceiled onto the step grid, with a length of at least one
     * step. For example, at division 480, a note-on at tick 0 and a note-off at tick 240 give
     * start 0, end 128 and length 128. A note-off at the same tick gives length 1.
     */
    private fun handleNoteOff(
        openNotesByPitch: MutableMap<Int, MutableList<OpenNote>>,
        absoluteTick: Long,
        channel: Int,
        pitch: Int,
        velocity: Int,
        state: MutableTrackState,
        division: Int
    ) {
        val pitchQueue = openNotesByPitch[pitch] ?: return
        val open = if (pitchQueue.isNotEmpty()) pitchQueue.removeAt(0) else null
        // Removing emptied queues means flushOpenNotes only ever sees pitches that still have open
        // notes.
        if (pitchQueue.isEmpty()) {
            openNotesByPitch.remove(pitch)
        }
        open ?: return

        val start = ticksToStepStart(open.startTick, division)
        val endStep = maxOf(start + 1, ticksToStepEnd(absoluteTick, division))
        state.notesByChannel.getOrPut(channel) { mutableListOf() }.add(
            MidiNoteData(
                pitch = pitch.coerceIn(0, 127),
                startStep = start,
                lengthSteps = (endStep - start).coerceAtLeast(1),
                velocity = open.velocity.coerceIn(1, 127)
            )
        )
    }

    /**
     * Closes every open note on every channel at absoluteTick, using the same rounding as
     * handleNoteOff. removeIf returns true for each entry, so all the maps end up empty and a
     * second flush adds nothing.
     */
    private fun flushOpenNotes(
        openNotesByChannelPitch: Array<MutableMap<Int, MutableList<OpenNote>>>,
        absoluteTick: Long,
        state: MutableTrackState,
        division: Int
    ) {
        for (channel in openNotesByChannelPitch.indices) {
            openNotesByChannelPitch[channel].entries.removeIf { (pitch, notes) ->
                while (notes.isNotEmpty()) {
                    val open = notes.removeAt(0)
                    val start = ticksToStepStart(open.startTick, division)
                    val endStep = maxOf(start + 1, ticksToStepEnd(absoluteTick, division))
                    state.notesByChannel.getOrPut(channel) { mutableListOf() }.add(
                        MidiNoteData(
                            pitch = pitch.coerceIn(0, 127),
                            startStep = start,
                            lengthSteps = (endStep - start).coerceAtLeast(1),
                            velocity = open.velocity.coerceIn(1, 127)
                        )
                    )
                    state.activeChannels += channel
                }
                true
            }
        }
    }

    /**
     * Flooring means a note or point never starts later than its tick. For example, at division
     * 96, tick 1 is 1 / 96 * 256 ≈ 2.67, which gives start step 2, while ticksToStepEnd gives 3.
     */
    private fun ticksToStepStart(ticks: Long, division: Int): Int {
        return floor((ticks.toDouble() / division.toDouble()) * STEP_PER_QUARTER).toInt().coerceAtLeast(0)
    }

    private fun ticksToStepEnd(ticks: Long, division: Int): Int {
        return ceil((ticks.toDouble() / division.toDouble()) * STEP_PER_QUARTER).toInt().coerceAtLeast(0)
    }

    /**
     * Lanes are keyed by the storage id from ControllerDefinitions. When the last point already
     * sits on the same step, it is replaced, so two events that land on one step keep only the
     * later value. Only the last point is compared, which works because events arrive in tick
     * order within a track.
     */
    private fun storeControllerPoint(
        state: MutableTrackState,
        channel: Int,
        laneId: String,
        step: Int,
        value: Int
    ) {
        val lane = state.controllerLanesByChannel
            .getOrPut(channel) { mutableMapOf() }
            .getOrPut(ControllerDefinitions.storageIdFor(laneId)) { mutableListOf() }
        val point = ControllerPointData(step = step, value = value.coerceIn(0, 127))
        if (lane.lastOrNull()?.step == point.step) {
            lane[lane.lastIndex] = point
        } else {
            lane += point
        }
    }

    // Maps the 14-bit bend value onto 0..127, with the centre at 64.
    private fun pitchBend14BitToRaw(raw14Bit: Int): Int {
        val raw = raw14Bit.coerceIn(0, 16383)
        val signedCentered = raw - 8192
        // The positive side is divided by 8191 so that 16383 reaches exactly +1, and 0 reaches
        // exactly -1 on the negative side.
        val normalized = signedCentered.toFloat() / if (raw >= 8192) 8191f else 8192f
        val semis = (normalized.coerceIn(-1f, 1f) * 2f).coerceIn(-2f, 2f)
        // Between -1 and +1 semitone the scale is 32 per semitone around 64. Above +1 it uses 31
        // per semitone, so +2 lands on 127, and below -1, -2 lands on 0. For example, raw 12288
        // gives about +1 semitone and therefore 96.
        val displaySemis = when {
            semis >= 1f -> 96f + ((semis - 1f) * 31f)
            semis >= -1f -> 64f + (semis * 32f)
            else -> (semis + 2f) * 32f
        }
        return displaySemis.roundToInt().coerceIn(0, 127)
    }

    /**
     * A channel is reusable only when it exists, is the pattern's only channel, and has no notes
     * and no non-empty controller lane.
     */
    private fun isReusableBlankImportChannel(pattern: PatternData, channel: PatternChannelData?): Boolean {
        channel ?: return false
        if (pattern.channels.size != 1) return false
        if (channel.notes.isNotEmpty()) return false
        if (channel.controllerLanes.values.any { it.isNotEmpty() }) return false
        return true
    }

    /**
     * Appends an INSTRUMENT channel using the first bundled default preset, or the catalog default
     * when none is bundled. The numbered name counts existing instrument channels (two existing
     * give 3), but both callers overwrite that name afterwards.
     */
    private fun createImportChannel(pattern: PatternData): PatternChannelData {
        val preset = AppRepository.getBundledDefaultPresets()?.firstOrNull() ?: InstrumentCatalog.defaultPresets.first()
        val index = pattern.channels.count { it.type == "INSTRUMENT" } + 1
        val channel = PatternChannelData(
            type = "INSTRUMENT",
            name = UiNaming.defaultInstrumentChannelName(index),
            selectedSoundfontName = AppRepository.getBundledDefaultSoundfontName(),
            selectedBank = preset.bank,
            selectedPresetName = preset.name,
            selectedProgram = preset.program,
            patchSettings = PatchSettingsData()
        )
        pattern.channels += channel
        return channel
    }

    /**
     * Program and bank come from the first track that has an entry for the primary channel,
     * defaulting to 0, and the preset name is looked up from them. This must run after the lanes
     * are filled, because the CC modes read the lane keys. CC7 is chosen only for a volume lane
     * without expression, and CC8 only for a balance lane without pan.
     */
    private fun assignProgramAndCcModes(
        channelData: PatternChannelData,
        tracks: List<MidiTrackInfo>,
        selectedChannels: Set<Int>,
        preferredChannel: Int?
    ) {
        val primarySourceChannel = preferredChannel ?: selectedChannels.firstOrNull() ?: 0
        val program = tracks.asSequence().mapNotNull { it.channelPrograms[primarySourceChannel] }.firstOrNull() ?: 0
        val bank = tracks.asSequence().mapNotNull { it.channelBanks[primarySourceChannel] }.firstOrNull() ?: 0
        val preset = InstrumentCatalog.findPresetByProgram(program, bank, AppRepository.getBundledDefaultPresets() ?: InstrumentCatalog.defaultPresets)
        channelData.selectedBank = bank
        channelData.selectedProgram = program
        channelData.selectedPresetName = preset.name

        val importedStorageIds = channelData.controllerLanes.keys
        channelData.patchSettings.levelCcMode = when {
            importedStorageIds.contains(ControllerDefinitions.VOLUME.storageId) &&
                !importedStorageIds.contains(ControllerDefinitions.EXPRESSION.storageId) -> "CC7"
            else -> "CC11"
        }
        channelData.patchSettings.panCcMode = when {
            importedStorageIds.contains(ControllerDefinitions.BALANCE.storageId) &&
                !importedStorageIds.contains(ControllerDefinitions.PAN.storageId) -> "CC8"
            else -> "CC10"
        }
    }

    /**
     * A non-blank track name always wins. Format 0 files are labelled Track 1 with a one-based
     * channel number, and other formats use the one-based track index.
     */
    private fun buildImportedChannelName(track: MidiTrackInfo, channel: Int, formatType: Int): String {
        return when {
            track.name.isNotBlank() -> track.name
            formatType == 0 -> "Track 1 / Ch ${channel + 1}"
            else -> "Track ${track.index + 1} / Ch ${channel + 1}"
        }
    }

    /**
     * Adds copies of the points, because normalizeImportedPattern later changes steps in place.
     * sortBy is stable, so points on the same step keep their arrival order, earlier tracks first,
     * and such duplicates are kept.
     */
    private fun mergeControllerLanes(
        dest: MutableMap<String, MutableList<ControllerPointData>>,
        source: Map<String, List<ControllerPointData>>
    ) {
        source.forEach { (storageId, points) ->
            val lane = dest.getOrPut(storageId) { mutableListOf() }
            lane += points.map { point -> ControllerPointData(point.step, point.value, point.curveModeToNext, point.curveAmountToNext) }
            if (lane.size > 1) {
                lane.sortBy { it.step }
            }
        }
    }

    /**
     * The point objects are copied so that the step shift in normalizeImportedPattern does not
     * change the parsed data.
     */
    private fun deepCopyControllerLanes(source: Map<String, List<ControllerPointData>>): MutableMap<String, MutableList<ControllerPointData>> {
        val copy = mutableMapOf<String, MutableList<ControllerPointData>>()
        source.forEach { (storageId, points) ->
            copy[storageId] = points.map { point ->
                ControllerPointData(point.step, point.value, point.curveModeToNext, point.curveAmountToNext)
            }.toMutableList()
        }
        return copy
    }

    /**
     * Collects start steps of notes and controller points, both at pattern level and in every
     * channel.
     */
    private fun normalizeImportedPattern(pattern: PatternData) {
        val stepCandidates = mutableListOf<Int>()
        stepCandidates += pattern.notes.map { it.startStep }
        stepCandidates += pattern.controllerLanes.values.flatten().map { it.step }
        pattern.channels.forEach { channel ->
            stepCandidates += channel.notes.map { it.startStep }
            stepCandidates += channel.controllerLanes.values.flatten().map { it.step }
        }

        // The shift is the earliest step, and steps never drop below zero. It moves every channel
        // of the pattern, not only the imported ones. For example, with the earliest content at
        // 512 and nothing at 0, everything moves 512 steps left.
        val shift = stepCandidates.minOrNull() ?: 0
        if (shift > 0) {
            pattern.notes.forEach { it.startStep = (it.startStep - shift).coerceAtLeast(0) }
            pattern.controllerLanes.values.forEach { lane -> lane.forEach { it.step = (it.step - shift).coerceAtLeast(0) } }
            pattern.channels.forEach { channel ->
                channel.notes.forEach { it.startStep = (it.startStep - shift).coerceAtLeast(0) }
                channel.controllerLanes.values.forEach { lane -> lane.forEach { it.step = (it.step - shift).coerceAtLeast(0) } }
            }
        }

        // Each note ends at least one step after its start. Controller points do not extend the
        // pattern.
        val allEndSteps = sequenceOf(
            pattern.notes.asSequence().map { (it.startStep + it.lengthSteps).coerceAtLeast(it.startStep + 1) },
            pattern.channels.asSequence().flatMap { channel ->
                channel.notes.asSequence().map { (it.startStep + it.lengthSteps).coerceAtLeast(it.startStep + 1) }
            }
        ).flatten().maxOrNull() ?: 0
        if (allEndSteps > 0) {
            // A bar spans four quarters of STEP_PER_QUARTER steps.
            val inferredBars = ((allEndSteps + 1023) / 1024).coerceAtLeast(1)
            // Visible bars only ever grow. For example, a last end step of 1025 gives (1025 +
            // 1023) / 1024 = 2 bars, and 1024 gives 1 bar.
            pattern.visibleBars = maxOf(pattern.visibleBars, inferredBars)
        }

        // Selects the first channel with any content; importIntoRepository may then override this
        // with its first created channel.
        val primaryChannel = pattern.channels.firstOrNull { channel ->
            channel.notes.isNotEmpty() || channel.controllerLanes.values.any { it.isNotEmpty() }
        }
        if (primaryChannel != null) {
            pattern.selectedChannelId = primaryChannel.id
        }
    }

    /**
     * A note-on waiting for its note-off, with startTick as the absolute tick of the note-on.
     */
    private data class OpenNote(
        val pitch: Int,
        val startTick: Long,
        val velocity: Int
    )

    /**
     * Per-track accumulator. The linked collections keep channels in first-seen order, and the
     * zeroed IntArrays give program 0 and bank 0 to channels that never set them.
     */
    private data class MutableTrackState(
        var name: String = "",
        val notesByChannel: MutableMap<Int, MutableList<MidiNoteData>> = linkedMapOf(),
        val controllerLanesByChannel: MutableMap<Int, MutableMap<String, MutableList<ControllerPointData>>> = linkedMapOf(),
        val bankMsbByChannel: IntArray = IntArray(16),
        val bankLsbByChannel: IntArray = IntArray(16),
        val programByChannel: IntArray = IntArray(16),
        val activeChannels: MutableSet<Int> = linkedSetOf()
    )

    /**
     * A cursor over a byte array with big-endian reads. Reading past the end throws EOFException,
     * skip clamps silently at the end, and peek returns -1 at the end.
     */
    private class ByteReader(private val bytes: ByteArray) {
        private var offset: Int = 0

        fun isEof(): Boolean = offset >= bytes.size

        fun readUnsignedByte(): Int {
            if (offset >= bytes.size) throw EOFException()
            return bytes[offset++].toInt() and 0xFF
        }

        fun peekUnsignedByte(): Int {
            return if (offset >= bytes.size) -1 else bytes[offset].toInt() and 0xFF
        }

        fun readUnsignedShort(): Int {
            val hi = readUnsignedByte()
            val lo = readUnsignedByte()
            return (hi shl 8) or lo
        }

        /**
         * A first byte of 0x80 or more gives a negative Int.
         */
        fun readInt(): Int {
            val b1 = readUnsignedByte()
            val b2 = readUnsignedByte()
            val b3 = readUnsignedByte()
            val b4 = readUnsignedByte()
            return (b1 shl 24) or (b2 shl 16) or (b3 shl 8) or b4
        }

        fun readAscii(length: Int): String = readBytes(length).toString(Charsets.US_ASCII)

        fun readBytes(length: Int): ByteArray {
            if (offset + length > bytes.size) throw EOFException()
            return bytes.copyOfRange(offset, offset + length).also { offset += length }
        }

        fun skip(length: Int) {
            offset = (offset + length).coerceAtMost(bytes.size)
        }

        /**
         * Each byte contributes 7 bits, most significant first, and a set top bit means another
         * byte follows. At most four bytes are read, so the largest value is 0x0FFFFFFF; for
         * example, 0x81 0x00 gives 128.
         */
        fun readVarLen(): Long {
            var value = 0L
            repeat(4) {
                val b = readUnsignedByte()
                value = (value shl 7) or (b and 0x7F).toLong()
                if ((b and 0x80) == 0) return value
            }
            return value
        }
    }

    /**
     * Standard MIDI controller numbers: 1 modulation, 7 volume, 8 balance, 10 pan, 11 expression
     * and 64 sustain. Any other controller is dropped apart from the bank select bytes.
     */
    private val SUPPORTED_CC_TO_LANE_ID = mapOf(
        1 to ControllerDefinitions.MODULATION.id,
        7 to ControllerDefinitions.VOLUME.id,
        8 to ControllerDefinitions.BALANCE.id,
        10 to ControllerDefinitions.PAN.id,
        11 to ControllerDefinitions.EXPRESSION.id,
        64 to ControllerDefinitions.SUSTAIN_PEDAL.id
    )
}
