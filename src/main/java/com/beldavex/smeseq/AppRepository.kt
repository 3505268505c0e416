/*
 * Keeps the open project's state in one process-wide object: patterns with channels or audio
 * tracks, arranger clips, soundfonts, track names, mixer inserts, master bus settings and two
 * clipboards. Its methods keep cross-references in step, renumbering arranger clip tracks when
 * tracks move and channel output slots when inserts move or go. For MIDI patterns the pattern's
 * own preset, patch, note and controller fields buffer edits for the selected channel:
 * commitPatternEditorStateToSelectedChannel writes them into the channel and
 * loadChannelIntoPatternEditor reads one back, so most channel operations commit first. Export and
 * import pass through deep copies, and the mute, solo, volume and pan setters ask AppAudioEngine
 * to refresh live routing.
 */
package com.beldavex.smeseq

import java.util.UUID
import kotlin.math.roundToInt

object AppRepository {
    /**
     * A new project starts with this many track names, imported track names are padded up to it,
     * and ensureMixerInserts fills the insert list up to it.
     */
    const val DEFAULT_TRACK_COUNT = 16

    private var currentProjectName: String = UiNaming.defaultProjectName()
    /**
     * Tempo in beats per minute; every write outside the initializer goes through setBpm, which
     * keeps it within 20..400.
     */
    private var bpm = 120
    /**
     * Live pattern list. The patterns getter exposes this same list behind a read-only type, so
     * callers see later changes. Init, deletePattern, createNewBlankProject and
     * importCurrentProject all leave it with at least one pattern.
     */
    private val patternList = mutableListOf<PatternData>()
    /**
     * Arranger clips refer to patterns by patternId and to rows by a track index into
     * currentTrackNames; the track methods below renumber those indexes when rows are removed,
     * cloned or moved.
     */
    private val arrangerClipList = mutableListOf<SavedArrangerClipData>()
    /**
     * Imported soundfonts. A channel or pattern whose selectedSoundfontId is null uses the bundled
     * default font instead of an entry here.
     */
    private val soundfontList = mutableListOf<ProjectSoundfontData>()
    /**
     * The number of entries defines how many arranger tracks exist; trackMixerEffects is resized
     * to match it by ensureTrackMixerEffects.
     */
    private val currentTrackNames = MutableList(DEFAULT_TRACK_COUNT) { index -> UiNaming.defaultTrackName(index) }
    /**
     * Stored as SnapResolution storage name text, reset to the bar setting for new projects and
     * taken as given on import.
     */
    var arrangerSnapMode: String = SnapResolution.BAR.storageName

    /**
     * Null until registerBundledDefaultSoundfont runs; getResolvedSoundfontPath returns it for a
     * null soundfont id.
     */
    private var bundledDefaultSoundfontPath: String? = null
    private var bundledDefaultSoundfontName: String = UiNaming.defaultBundledSoundfontName()
    /**
     * Presets of the bundled font once setBundledDefaultPresets runs; defaultPreset takes its
     * first entry when there is one.
     */
    private var bundledDefaultPresetCache: List<InstrumentCatalog.Preset>? = null
    /**
     * Preset lists keyed by imported soundfont id, filled by callers through
     * putCachedSoundfontPresets, emptied when a project is created or imported, and pruned by
     * removeSoundfont.
     */
    private val soundfontPresetCache = linkedMapOf<String, List<InstrumentCatalog.Preset>>()

    /**
     * Holds one copied channel plus, for a layer, copies of the instrument channels it uses; reset
     * to null when a project is created or imported.
     */
    private var channelClipboard: ChannelClipboardBundle? = null

    /**
     * Copied effect chain for pasteMixerEffectChain; it stays set after pasting, so the same chain
     * can be pasted again elsewhere.
     */
    private var mixerEffectChainClipboard: MutableList<MixerEffectData>? = null

    /**
     * Effect chain of the master output, the target of the mixer effect methods when they get a
     * negative index.
     */
    private val masterMixerEffects = mutableListOf<MixerEffectData>()
    /**
     * One effect list per track name, kept the same length as currentTrackNames by
     * ensureTrackMixerEffects and exported with the project. The mixer effect methods with a
     * non-negative index work on insert effects, not on these lists.
     */
    private val trackMixerEffects = mutableListOf<MutableList<MixerEffectData>>()
    private var masterMuted = false
    private var masterSolo = false
    /**
     * Master volume and pan stay in 0..127, enforced by the setters and on import.
     */
    private var masterVolume = 100
    private var masterPan = 64
    /**
     * Inserts are addressed by list position, and channels and audio tracks store that position as
     * outputMixerSlotIndex, with -1 meaning Master; any reorder or removal here must remap those
     * stored indexes.
     */
    private val mixerInserts = mutableListOf<MixerInsertData>()

    /**
     * These getters return the live lists behind a read-only type, not copies; use the Copy
     * methods when a snapshot is needed.
     */
    val patterns: List<PatternData> get() = patternList
    val currentArrangerClips: List<SavedArrangerClipData> get() = arrangerClipList
    val currentSoundfonts: List<ProjectSoundfontData> get() = soundfontList

    fun getBpm(): Int = bpm

    /**
     * Clamps to 20..400, so 10 becomes 20 and 500 becomes 400. An unchanged value returns before
     * recomputing, so unstretched audio clip lengths are only rebuilt on a real tempo change.
     */
    fun setBpm(value: Int) {
        val coerced = value.coerceIn(20, 400)
        if (bpm == coerced) return
        bpm = coerced
        recalculateAudioClipLengthsForCurrentBpm()
    }

    /**
     * First preset of the bundled font once its presets are set, otherwise the first catalog
     * default.
     */
    private fun defaultPreset(): InstrumentCatalog.Preset = bundledDefaultPresetCache?.firstOrNull()
        ?: InstrumentCatalog.defaultPresets.first()

    fun getCurrentProjectName(): String = currentProjectName

    fun setCurrentProjectName(name: String) {
        currentProjectName = name
    }

    /**
     * Reports at least 1 even if the name list is empty.
     */
    fun getTrackCount(): Int = currentTrackNames.size.coerceAtLeast(1)
    /**
     * Returns a copy, so edits to the result do not rename tracks.
     */
    fun getTrackNamesCopy(): MutableList<String> = currentTrackNames.toMutableList()

    /**
     * Pads with empty lists at the end or drops lists from the end until there is exactly one
     * effect list per track name; called after every change to the track count.
     */
    private fun ensureTrackMixerEffects() {
        while (trackMixerEffects.size < currentTrackNames.size) {
            trackMixerEffects.add(mutableListOf())
        }
        while (trackMixerEffects.size > currentTrackNames.size) {
            trackMixerEffects.removeAt(trackMixerEffects.lastIndex)
        }
    }

    /**
     * Appends inserts until there are DEFAULT_TRACK_COUNT, each named from its 1-based position.
     * Every insert accessor calls this first, so indexes below that count are valid even before a
     * project is loaded.
     */
    private fun ensureMixerInserts() {
        while (mixerInserts.size < DEFAULT_TRACK_COUNT) {
            mixerInserts.add(MixerInsertData(name = UiNaming.defaultInsertName(mixerInserts.size + 1)))
        }
        if (mixerInserts.isEmpty()) {
            mixerInserts.add(MixerInsertData(name = UiNaming.defaultInsertName(1)))
        }
    }

    fun getMixerInsertCount(): Int {
        ensureMixerInserts()
        return mixerInserts.size
    }

    fun getMixerInsert(index: Int): MixerInsertData? {
        ensureMixerInserts()
        return mixerInserts.getOrNull(index)
    }

    /**
     * Falls back to the default name for the 1-based position when the insert is missing or its
     * name is blank, so index 4 gives the default name for 5.
     */
    fun getMixerInsertName(index: Int): String {
        ensureMixerInserts()
        return mixerInserts.getOrNull(index)?.name?.takeUnless { it.isBlank() }
            ?: UiNaming.defaultInsertName(index + 1)
    }

    /**
     * Blank or whitespace-only names reset to the slot's default name; an out-of-range index does
     * nothing.
     */
    fun renameMixerInsert(index: Int, newName: String) {
        val insert = getMixerInsert(index) ?: return
        insert.name = newName.trim().ifEmpty { UiNaming.defaultInsertName(index + 1) }
    }

    /**
     * The appended insert is named after its new 1-based position and its index is returned. No
     * routing changes are needed, since existing slot indexes stay where they were.
     */
    fun addMixerInsert(): Int {
        ensureMixerInserts()
        mixerInserts.add(MixerInsertData(name = UiNaming.defaultInsertName(mixerInserts.size + 1)))
        return mixerInserts.lastIndex
    }

    /**
     * Returns -1 for an unknown index, otherwise the index of the copy, which sits right after the
     * source. The copy gets copies of the source effects, so editing one chain leaves the other
     * alone.
     */
    fun cloneMixerInsert(index: Int): Int {
        ensureMixerInserts()
        val source = mixerInserts.getOrNull(index) ?: return -1
        val copy = source.copy(
            name = UiNaming.copiedName(source.name.ifBlank { UiNaming.defaultInsertName(index + 1) }),
            effects = source.effects.map(::deepCopyMixerEffect).toMutableList()
        )
        // For a valid source, index + 1 is never past the end of the list, so this is always the
        // slot right after the source.
        val insertIndex = (index + 1).coerceAtMost(mixerInserts.size)
        // Example with 16 inserts, cloning index 2: the copy lands at 3, lastIndex becomes 16, and
        // stored outputs 3..15 become 4..16 while 0..2 and Master stay.
        mixerInserts.add(insertIndex, copy)
        // Outputs at or past the new index move up one, as if the copy were appended and moved
        // there, so they keep routing to the same inserts.
        patternList.forEach { pattern ->
            pattern.channels.forEach { channel ->
                channel.outputMixerSlotIndex = remapMovedOutputSlot(channel.outputMixerSlotIndex, mixerInserts.lastIndex, insertIndex)
            }
            pattern.audioTracks.forEach { track ->
                track.outputMixerSlotIndex = remapMovedOutputSlot(track.outputMixerSlotIndex, mixerInserts.lastIndex, insertIndex)
            }
        }
        return insertIndex
    }

    /**
     * Refuses to delete the only insert or an out-of-range index, returning false. Outputs routed
     * to the removed insert fall back to Master and later ones shift down, so removing 2 turns 2
     * into -1 and 5 into 4. The next accessor call runs ensureMixerInserts, which appends a
     * default-named insert if the list drops below DEFAULT_TRACK_COUNT.
     */
    fun deleteMixerInsert(index: Int): Boolean {
        ensureMixerInserts()
        if (mixerInserts.size <= 1) return false
        if (index !in mixerInserts.indices) return false
        mixerInserts.removeAt(index)
        patternList.forEach { pattern ->
            pattern.channels.forEach { channel ->
                channel.outputMixerSlotIndex = normalizeOutputSlotAfterDelete(channel.outputMixerSlotIndex, index)
            }
            pattern.audioTracks.forEach { track ->
                track.outputMixerSlotIndex = normalizeOutputSlotAfterDelete(track.outputMixerSlotIndex, index)
            }
        }
        return true
    }

    /**
     * Returns -1 for an unknown source; the target is clamped, so moving 1 to 99 among 16 inserts
     * lands at 15. Routing is remapped with remapMovedOutputSlot so every output keeps following
     * the same insert.
     */
    fun moveMixerInsert(fromIndex: Int, requestedToIndex: Int): Int {
        ensureMixerInserts()
        if (fromIndex !in mixerInserts.indices) return -1
        val toIndex = requestedToIndex.coerceIn(0, mixerInserts.lastIndex)
        if (fromIndex != toIndex) {
            mixerInserts.add(toIndex, mixerInserts.removeAt(fromIndex))
            patternList.forEach { pattern ->
                pattern.channels.forEach { channel ->
                    channel.outputMixerSlotIndex = remapMovedOutputSlot(channel.outputMixerSlotIndex, fromIndex, toIndex)
                }
                pattern.audioTracks.forEach { track ->
                    track.outputMixerSlotIndex = remapMovedOutputSlot(track.outputMixerSlotIndex, fromIndex, toIndex)
                }
            }
        }
        return toIndex
    }

    /**
     * Negative slots read Master; others show the 1-based number and name, so slot 2 gives 3, a
     * colon and that insert's name.
     */
    fun describeMixerOutput(slotIndex: Int): String {
        if (slotIndex < 0) return "Master"
        return "${slotIndex + 1}: ${getMixerInsertName(slotIndex)}"
    }

    /**
     * Master comes first, so choice i corresponds to slot i - 1. Unlike getMixerInsertName, a
     * blank insert name appears blank here.
     */
    fun getMixerOutputChoices(): List<String> {
        ensureMixerInserts()
        return listOf("Master") + mixerInserts.mapIndexed { index, insert -> "${index + 1}: ${insert.name}" }
    }

    /**
     * Any negative slot becomes -1 (Master) and slots past the end clamp to the last insert; an
     * unknown channel id changes nothing.
     */
    fun setPatternChannelOutput(pattern: PatternData, channelId: String, slotIndex: Int) {
        val targetSlot = if (slotIndex < 0) -1 else slotIndex.coerceAtMost(getMixerInsertCount() - 1)
        pattern.channels.firstOrNull { it.id == channelId }?.outputMixerSlotIndex = targetSlot
    }

    /**
     * Same clamping as setPatternChannelOutput, applied to an audio track of the pattern.
     */
    fun setAudioTrackOutput(pattern: PatternData, trackId: String, slotIndex: Int) {
        val targetSlot = if (slotIndex < 0) -1 else slotIndex.coerceAtMost(getMixerInsertCount() - 1)
        pattern.audioTracks.firstOrNull { it.id == trackId }?.outputMixerSlotIndex = targetSlot
    }

    fun getMasterMuted(): Boolean = masterMuted
    fun getMasterSolo(): Boolean = masterSolo
    fun getMasterVolume(): Int = masterVolume
    fun getMasterPan(): Int = masterPan

    /**
     * Master setters refresh routing for output -1, the master slot, right after the value
     * changes.
     */
    fun setMasterMuted(value: Boolean) {
        masterMuted = value
        AppAudioEngine.refreshLiveMixerRoutingForOutput(-1)
    }

    fun setMasterSolo(value: Boolean) {
        masterSolo = value
        AppAudioEngine.refreshLiveMixerRoutingForOutput(-1)
    }

    fun setMasterVolume(value: Int) {
        masterVolume = value.coerceIn(0, 127)
        AppAudioEngine.refreshLiveMixerRoutingForOutput(-1)
    }

    fun setMasterPan(value: Int) {
        masterPan = value.coerceIn(0, 127)
        AppAudioEngine.refreshLiveMixerRoutingForOutput(-1)
    }

    /**
     * The insert setters change the value only when the index exists but refresh that output's
     * routing either way; volume and pan clamp to 0..127.
     */
    fun setMixerInsertMuted(index: Int, value: Boolean) {
        getMixerInsert(index)?.muted = value
        AppAudioEngine.refreshLiveMixerRoutingForOutput(index)
    }

    fun setMixerInsertSolo(index: Int, value: Boolean) {
        getMixerInsert(index)?.solo = value
        AppAudioEngine.refreshLiveMixerRoutingForOutput(index)
    }

    fun setMixerInsertVolume(index: Int, value: Int) {
        getMixerInsert(index)?.volume = value.coerceIn(0, 127)
        AppAudioEngine.refreshLiveMixerRoutingForOutput(index)
    }

    fun setMixerInsertPan(index: Int, value: Int) {
        getMixerInsert(index)?.pan = value.coerceIn(0, 127)
        AppAudioEngine.refreshLiveMixerRoutingForOutput(index)
    }

    /**
     * Master solo counts too, so soloing only master makes every insert inaudible in
     * isMixerOutputAudible.
     */
    fun hasAnySoloedMixerInsert(): Boolean {
        ensureMixerInserts()
        return masterSolo || mixerInserts.any { it.solo }
    }

    /**
     * An output plays when it is not muted and either nothing is soloed or it is soloed itself.
     * Example: only insert 3 soloed, so insert 3 plays while the other inserts and the master slot
     * do not. Unknown insert indexes are never audible.
     */
    fun isMixerOutputAudible(slotIndex: Int): Boolean {
        val anySolo = hasAnySoloedMixerInsert()
        if (slotIndex < 0) {
            return !masterMuted && (!anySolo || masterSolo)
        }
        val insert = getMixerInsert(slotIndex) ?: return false
        return !insert.muted && (!anySolo || insert.solo)
    }

    /**
     * Out-of-range indexes give the default name for that index instead of failing.
     */
    fun getTrackName(trackIndex: Int): String {
        return currentTrackNames.getOrNull(trackIndex) ?: UiNaming.defaultTrackName(trackIndex)
    }

    /**
     * Blank names reset to the default name for the index; unknown indexes do nothing.
     */
    fun renameTrack(trackIndex: Int, newName: String) {
        if (trackIndex !in currentTrackNames.indices) return
        currentTrackNames[trackIndex] = newName.trim().ifEmpty { UiNaming.defaultTrackName(trackIndex) }
    }

    /**
     * The new track goes at the end, so no arranger clip track numbers change; returns its index.
     */
    fun addTrack(): Int {
        val newIndex = currentTrackNames.size
        currentTrackNames.add(UiNaming.defaultTrackName(newIndex))
        ensureTrackMixerEffects()
        return newIndex
    }

    /**
     * Inserts a copied name and copied effects right after the source and returns the new index,
     * or -1 for an unknown index. Arranger clips keep their track numbers here; cloneTrack is the
     * method that shifts and copies them.
     */
    fun copyTrack(trackIndex: Int): Int {
        if (trackIndex !in currentTrackNames.indices) return -1
        val sourceName = currentTrackNames[trackIndex].trim().ifEmpty { UiNaming.defaultTrackName(trackIndex) }
        val newIndex = trackIndex + 1
        currentTrackNames.add(newIndex, UiNaming.copiedName(sourceName))
        ensureTrackMixerEffects()
        val sourceEffects = trackMixerEffects.getOrNull(trackIndex)
        val copiedEffects = sourceEffects?.map(::deepCopyMixerEffect)?.toMutableList() ?: mutableListOf()
        // The ensure call above already padded an empty list at the end, so inserting the copy
        // leaves one list too many; the ensure call below drops that trailing extra.
        if (newIndex in 0..trackMixerEffects.size) {
            trackMixerEffects.add(newIndex, copiedEffects)
        }
        ensureTrackMixerEffects()
        return newIndex
    }

    /**
     * Refuses when only one track remains or the index is invalid. Clips on the deleted track are
     * removed and clips on later tracks move up one, so deleting track 2 drops its clips and
     * renumbers track 5 to 4.
     */
    fun deleteTrack(trackIndex: Int): Boolean {
        if (currentTrackNames.size <= 1) return false
        if (trackIndex !in currentTrackNames.indices) return false
        currentTrackNames.removeAt(trackIndex)
        if (trackIndex in trackMixerEffects.indices) {
            trackMixerEffects.removeAt(trackIndex)
        }
        arrangerClipList.removeAll { it.track == trackIndex }
        arrangerClipList.forEach { clip ->
            if (clip.track > trackIndex) clip.track -= 1
        }
        ensureTrackMixerEffects()
        return true
    }

    /**
     * Returns -1 for an unknown index, otherwise the index right after the source, which receives
     * a copied name, copied effects and copies of the source's arranger clips.
     */
    fun cloneTrack(trackIndex: Int): Int {
        if (trackIndex !in currentTrackNames.indices) return -1
        ensureTrackMixerEffects()
        val newTrackIndex = trackIndex + 1
        val sourceName = currentTrackNames[trackIndex].trim().ifEmpty { UiNaming.defaultTrackName(trackIndex) }

        currentTrackNames.add(newTrackIndex, UiNaming.copiedName(sourceName))

        val sourceEffects = trackMixerEffects.getOrNull(trackIndex)
        val copiedEffects = sourceEffects?.map(::deepCopyMixerEffect)?.toMutableList() ?: mutableListOf()
        trackMixerEffects.add(newTrackIndex, copiedEffects)

        // Shifting runs before the copies are added; in the other order the new copies would be
        // pushed off the cloned track as well.
        arrangerClipList.forEach { clip ->
            if (clip.track >= newTrackIndex) {
                clip.track += 1
            }
        }

        // The source index is below newTrackIndex, so the shift above left its clips in place and
        // this filter finds exactly them.
        val sourceClips = arrangerClipList.filter { it.track == trackIndex }
        arrangerClipList += sourceClips.map { clip ->
            deepCopyClip(clip).also { it.track = newTrackIndex }
        }

        ensureTrackMixerEffects()
        return newTrackIndex
    }

    /**
     * Returns -1 for an unknown source, otherwise the clamped target. Clips follow their tracks:
     * moving 1 to 3 puts track 1's clips on 3 and moves clips on 2 and 3 to 1 and 2; moving 3 to 1
     * moves clips on 1 and 2 to 2 and 3.
     */
    fun moveTrack(fromIndex: Int, requestedToIndex: Int): Int {
        if (fromIndex !in currentTrackNames.indices) return -1
        ensureTrackMixerEffects()
        val toIndex = requestedToIndex.coerceIn(0, currentTrackNames.lastIndex)
        if (fromIndex == toIndex) return toIndex

        val movedName = currentTrackNames.removeAt(fromIndex)
        currentTrackNames.add(toIndex, movedName)

        // The ensure call above makes this list as long as the names, so both removeAt calls take
        // the same track's data.
        val movedEffects = trackMixerEffects.removeAt(fromIndex)
        trackMixerEffects.add(toIndex, movedEffects)

        arrangerClipList.forEach { clip ->
            when {
                clip.track == fromIndex -> clip.track = toIndex
                fromIndex < toIndex && clip.track in (fromIndex + 1)..toIndex -> clip.track -= 1
                fromIndex > toIndex && clip.track in toIndex until fromIndex -> clip.track += 1
            }
        }
        return toIndex
    }

    /**
     * Restores DEFAULT_TRACK_COUNT default names and resizes trackMixerEffects to match.
     */
    private fun resetTrackNames() {
        currentTrackNames.clear()
        repeat(DEFAULT_TRACK_COUNT) { index ->
            currentTrackNames += UiNaming.defaultTrackName(index)
        }
        ensureTrackMixerEffects()
    }

    /**
     * The start is clamped into 0..duration, with a negative duration read as 0.
     */
    private fun audioClipRegionStartMs(clip: AudioClipData): Long {
        return clip.sourceStartMs.coerceIn(0L, clip.sourceDurationMs.coerceAtLeast(0L))
    }

    /**
     * A sourceEndMs of 0 or less means the region runs to the end of the source. The end is
     * clamped between region start and duration: duration 5000 and start 1000 give 5000 for end 0
     * and 1000 for end 500.
     */
    private fun audioClipRegionEndMs(clip: AudioClipData): Long {
        val sourceDuration = clip.sourceDurationMs.coerceAtLeast(0L)
        val requestedEnd = if (clip.sourceEndMs > 0L) clip.sourceEndMs else sourceDuration
        return requestedEnd.coerceIn(audioClipRegionStartMs(clip), sourceDuration)
    }

    /**
     * Playing time in milliseconds, region length divided by speed: a 2000 ms region at
     * speedPercent 200 gives 1000 ms. Speed is clamped to 10..400 and the region to at least 1 ms,
     * so an empty region still yields 1.
     */
    private fun effectiveAudioClipDurationMs(clip: AudioClipData): Double {
        val regionDuration = (audioClipRegionEndMs(clip) - audioClipRegionStartMs(clip)).coerceAtLeast(1L).toDouble()
        val speedFactor = (clip.speedPercent.coerceIn(10, 400) / 100.0).coerceAtLeast(0.0001)
        return (regionDuration / speedFactor).coerceAtLeast(1.0)
    }

    private fun recalculateAudioClipLengthsForPattern(pattern: PatternData) {
        if (!pattern.isAudioPattern) return
        // Milliseconds per four beats at the current tempo, which span 1024 steps.
        val barDurationMs = 240_000.0 / bpm.coerceAtLeast(1)
        pattern.audioTracks.forEach { track ->
            track.clips.forEach { clip ->
                if (!clip.stretchEnabled) {
                    // Clips with stretch on keep their stored length. Others get their playing
                    // time as a share of a four-beat bar: at 120 bpm a bar is 2000 ms, so a 1000
                    // ms clip becomes half of STEPS_PER_BAR, never less than 64 steps.
                    clip.lengthSteps = ((effectiveAudioClipDurationMs(clip) / barDurationMs * Timing.STEPS_PER_BAR).roundToInt()
                        .coerceAtLeast(64))
                }
            }
        }
    }

    /**
     * Called from setBpm after the tempo changes; MIDI patterns are skipped inside.
     */
    private fun recalculateAudioClipLengthsForCurrentBpm() {
        patterns.forEach { pattern ->
            recalculateAudioClipLengthsForPattern(pattern)
        }
    }

    /**
     * Recomputes one pattern's clip lengths at the current tempo; MIDI patterns are left
     * unchanged.
     */
    fun refreshAudioPatternClipLengths(pattern: PatternData) {
        recalculateAudioClipLengthsForPattern(pattern)
    }

    /**
     * Builds at least DEFAULT_TRACK_COUNT default names, then overwrites each index whose source
     * name is non-blank. A null source gives all defaults; three names with a blank middle one
     * keep index 1 at its default and pad to 16.
     */
    private fun normalizeTrackNames(source: List<String>?): MutableList<String> {
        val targetSize = maxOf(DEFAULT_TRACK_COUNT, source?.size ?: 0)
        val result = mutableListOf<String>()
        repeat(targetSize) { index ->
            result += UiNaming.defaultTrackName(index)
        }
        source?.forEachIndexed { index, name ->
            val cleanName = name.trim()
            if (cleanName.isNotEmpty()) {
                result[index] = cleanName
            }
        }
        return result
    }

    /**
     * Only channels and patterns with a null soundfont id, the ones on the bundled font, get the
     * new display name; ensurePatternChannels runs first so a pattern with no channels gets one
     * before the loop.
     */
    fun registerBundledDefaultSoundfont(
        localPath: String,
        displayName: String = UiNaming.defaultBundledSoundfontName()
    ) {
        bundledDefaultSoundfontPath = localPath
        bundledDefaultSoundfontName = displayName
        patternList.forEach { pattern ->
            ensurePatternChannels(pattern)
            pattern.channels.forEach { channel ->
                if (channel.selectedSoundfontId == null) {
                    channel.selectedSoundfontName = displayName
                }
            }
            if (pattern.selectedSoundfontId == null) {
                pattern.selectedSoundfontName = displayName
            }
        }
    }

    fun getBundledDefaultSoundfontPath(): String? = bundledDefaultSoundfontPath
    fun getBundledDefaultSoundfontName(): String = bundledDefaultSoundfontName

    /**
     * A null id resolves to the bundled path; an id missing from the list resolves to null.
     */
    fun getResolvedSoundfontPath(soundfontId: String?): String? {
        return if (soundfontId == null) {
            bundledDefaultSoundfontPath
        } else {
            soundfontList.firstOrNull { it.id == soundfontId }?.localPath
        }
    }

    /**
     * Unlike getResolvedSoundfontPath, a null id gives null here rather than anything for the
     * bundled font.
     */
    fun getSoundfontById(soundfontId: String?): ProjectSoundfontData? {
        return if (soundfontId == null) null else soundfontList.firstOrNull { it.id == soundfontId }
    }

    fun setBundledDefaultPresets(presets: List<InstrumentCatalog.Preset>) {
        bundledDefaultPresetCache = presets
        // Pending editor edits are committed, then channels on the bundled font are re-resolved
        // against the new preset list. The pattern editor fields are then reloaded to match.
        patternList.forEach { pattern ->
            ensurePatternChannels(pattern)
            commitPatternEditorStateToSelectedChannel(pattern)
            pattern.channels.forEach { channel ->
                if (channel.selectedSoundfontId == null) {
                    val preset = InstrumentCatalog.findPresetByProgram(channel.selectedProgram, channel.selectedBank, presets)
                    channel.selectedBank = preset.bank
                    channel.selectedPresetName = preset.name
                    channel.selectedProgram = preset.program
                    channel.selectedSoundfontName = bundledDefaultSoundfontName
                }
            }
            preparePatternForEditing(pattern)
        }
    }

    fun getBundledDefaultPresets(): List<InstrumentCatalog.Preset>? {
        return bundledDefaultPresetCache
    }

    /**
     * Resets every project field to its default; the bundled font path, name and presets are kept.
     * Track names and inserts are rebuilt before createPattern, so the single new pattern starts
     * on the bundled font's default preset.
     */
    fun createNewBlankProject(name: String = UiNaming.defaultProjectName()) {
        currentProjectName = name
        // setBpm only recomputes when the tempo differs, and at this point the old patterns are
        // still in the list.
        setBpm(120)
        arrangerSnapMode = SnapResolution.BAR.storageName
        patternList.clear()
        arrangerClipList.clear()
        soundfontList.clear()
        soundfontPresetCache.clear()
        channelClipboard = null
        mixerEffectChainClipboard = null
        masterMixerEffects.clear()
        trackMixerEffects.clear()
        mixerInserts.clear()
        masterMuted = false
        masterSolo = false
        masterVolume = 100
        masterPan = 64
        resetTrackNames()
        ensureMixerInserts()
        createPattern()
    }

    /**
     * Every pattern's editor buffer is committed first so unsaved edits in selected channels are
     * included. The result is built with the deep-copy helpers, and nameOverride replaces the name
     * only in the exported object.
     */
    fun exportCurrentProject(nameOverride: String? = null): ProjectData {
        patternList.forEach { commitPatternEditorStateToSelectedChannel(it) }
        return ProjectData(
            nameOverride ?: currentProjectName,
            bpm,
            patternList.map(::deepCopyPattern).toMutableList(),
            arrangerClipList.map(::deepCopyClip).toMutableList(),
            soundfontList.map(::deepCopySoundfont).toMutableList(),
            getTrackNamesCopy(),
            arrangerSnapMode,
            Timing.STEPS_PER_BAR,
            Timing.TIMING_RESOLUTION_VERSION,
            masterMuted,
            masterSolo,
            masterVolume,
            masterPan,
            masterMixerEffects.map(::deepCopyMixerEffect).toMutableList(),
            trackMixerEffects.map { list ->
                list.map(::deepCopyMixerEffect).toMutableList()
            }.toMutableList(),
            mixerInserts.map(::deepCopyMixerInsert).toMutableList()
        )
    }

    /**
     * Replaces all state with copies of the project's contents. Track names are padded to at least
     * DEFAULT_TRACK_COUNT and master volume and pan are clamped to 0..127. The preset cache and
     * both clipboards are dropped, since their ids may not exist in the new project.
     */
    fun importCurrentProject(project: ProjectData) {
        currentProjectName = project.name
        // setBpm runs while the old patterns are still loaded; the new ones get their lengths from
        // recalculateAudioClipLengthsForPattern in the loop at the end.
        setBpm(project.bpm)
        arrangerSnapMode = project.arrangerSnapMode
        patternList.clear()
        patternList.addAll(project.patterns.map(::deepCopyPattern))
        arrangerClipList.clear()
        arrangerClipList.addAll(project.arrangerClips.map(::deepCopyClip))
        soundfontList.clear()
        soundfontList.addAll(project.soundfonts.map(::deepCopySoundfont))

        currentTrackNames.clear()
        currentTrackNames.addAll(normalizeTrackNames(project.trackNames))

        masterMixerEffects.clear()
        masterMixerEffects.addAll(project.masterMixerEffects.map(::deepCopyMixerEffect))
        trackMixerEffects.clear()
        trackMixerEffects.addAll(project.trackMixerEffects.map { list ->
            list.map(::deepCopyMixerEffect).toMutableList()
        })
        mixerInserts.clear()
        // A project without inserts gets one per stored track effect list, carrying those effects,
        // and ensureMixerInserts below pads the rest; ten stored lists give inserts 1..10 with
        // effects and 11..16 empty.
        if (project.mixerInserts.isNotEmpty()) {
            mixerInserts.addAll(project.mixerInserts.map(::deepCopyMixerInsert))
        } else {
            project.trackMixerEffects.forEachIndexed { index, effects ->
                mixerInserts += MixerInsertData(
                    name = UiNaming.defaultInsertName(index + 1),
                    effects = effects.map(::deepCopyMixerEffect).toMutableList()
                )
            }
        }
        ensureTrackMixerEffects()
        ensureMixerInserts()
        masterMuted = project.masterMuted
        masterSolo = project.masterSolo
        masterVolume = project.masterVolume.coerceIn(0, 127)
        masterPan = project.masterPan.coerceIn(0, 127)

        soundfontPresetCache.clear()
        channelClipboard = null
        mixerEffectChainClipboard = null
        if (patternList.isEmpty()) {
            createPattern()
        }
        // Each pattern gets channels, the bundled font name if it uses the bundled font, fresh
        // audio clip lengths and a loaded editor buffer, in that order.
        patternList.forEach { pattern ->
            ensurePatternChannels(pattern)
            if (pattern.selectedSoundfontId == null) {
                pattern.selectedSoundfontName = bundledDefaultSoundfontName
            }
            recalculateAudioClipLengthsForPattern(pattern)
            preparePatternForEditing(pattern)
        }
    }

    /**
     * Deep copies, so the arranger view can edit its list freely and hand it back through
     * setArrangerClipsFromView.
     */
    fun getArrangerClipsCopy(): MutableList<SavedArrangerClipData> {
        return arrangerClipList.map(::deepCopyClip).toMutableList()
    }

    /**
     * Replaces the whole clip list with copies; track numbers are stored as given, without
     * checking them against the track count.
     */
    fun setArrangerClipsFromView(clips: List<SavedArrangerClipData>) {
        arrangerClipList.clear()
        arrangerClipList.addAll(clips.map(::deepCopyClip))
    }

    fun getSoundfontsCopy(): MutableList<ProjectSoundfontData> {
        return soundfontList.map(::deepCopySoundfont).toMutableList()
    }

    /**
     * Appends a new entry; no check is made for an existing entry with the same uri.
     */
    fun importSoundfont(displayName: String, uriString: String, localPath: String) {
        soundfontList += ProjectSoundfontData(
            displayName = displayName,
            uriString = uriString,
            localPath = localPath
        )
    }

    fun addSoundfont(displayName: String, uriString: String) {
        soundfontList += ProjectSoundfontData(displayName = displayName, uriString = uriString)
    }

    /**
     * The preset cache entry for the id is dropped along with the list entry.
     */
    fun removeSoundfont(soundfontId: String) {
        soundfontList.removeAll { it.id == soundfontId }
        soundfontPresetCache.remove(soundfontId)
        // Pending editor edits are committed, then channels using the removed font fall back to
        // the bundled font and its default preset.
        val preset = defaultPreset()
        patternList.forEach { pattern ->
            ensurePatternChannels(pattern)
            commitPatternEditorStateToSelectedChannel(pattern)
            pattern.channels.forEach { channel ->
                if (channel.selectedSoundfontId == soundfontId) {
                    channel.selectedSoundfontId = null
                    channel.selectedSoundfontName = bundledDefaultSoundfontName
                    channel.selectedBank = preset.bank
                    channel.selectedPresetName = preset.name
                    channel.selectedProgram = preset.program
                }
            }
            preparePatternForEditing(pattern)
        }
    }

    /**
     * Audio patterns start with one selected audio track and sixteenth-note snap. MIDI patterns
     * start with one instrument channel on the default preset, loaded into the pattern's editor
     * fields so buffer and channel agree. Names are numbered from the list size plus one.
     */
    fun createPattern(type: PatternType = PatternType.MIDI): PatternData {
        val initialPreset = defaultPreset()
        val pattern = if (type == PatternType.AUDIO) {
            val initialTrack = AudioTrackData(name = UiNaming.defaultTrackName(0))
            PatternData(
                name = UiNaming.defaultPatternName(patternList.size + 1),
                type = "AUDIO",
                patternSnapMode = SnapResolution.SIXTEENTH.storageName,
                audioTracks = mutableListOf(initialTrack),
                selectedAudioTrackId = initialTrack.id
            )
        } else {
            val initialChannel = PatternChannelData(
                name = UiNaming.defaultInstrumentChannelName(1),
                type = "INSTRUMENT",
                selectedSoundfontName = bundledDefaultSoundfontName,
                selectedBank = initialPreset.bank,
                selectedPresetName = initialPreset.name,
                selectedProgram = initialPreset.program,
                patchSettings = PatchSettingsData(),
                lastNoteLengthSteps = 64,
                lastNoteVelocity = 100,
                controllerLanes = mutableMapOf()
            )
            PatternData(
                name = UiNaming.defaultPatternName(patternList.size + 1),
                type = "MIDI",
                selectedSoundfontName = bundledDefaultSoundfontName,
                selectedBank = initialPreset.bank,
                selectedPresetName = initialPreset.name,
                selectedProgram = initialPreset.program,
                patchSettings = PatchSettingsData(),
                lastNoteLengthSteps = 64,
                lastNoteVelocity = 100,
                controllerLanes = mutableMapOf(),
                channels = mutableListOf(initialChannel),
                selectedChannelId = initialChannel.id
            ).also { loadChannelIntoPatternEditor(it, initialChannel) }
        }
        patternList += pattern
        return pattern
    }

    /**
     * Searches the live list; returns null for an unknown id.
     */
    fun getPatternById(patternId: String): PatternData? {
        return patterns.firstOrNull { it.id == patternId }
    }

    /**
     * Ensures the pattern has a track and a valid selection before searching; a MIDI pattern
     * passes through ensureAudioTracks unchanged.
     */
    fun getAudioTrack(patternId: String, trackId: String): AudioTrackData? {
        val pattern = getPatternById(patternId) ?: return null
        ensureAudioTracks(pattern)
        return pattern.audioTracks.firstOrNull { it.id == trackId }
    }

    fun getPatternName(patternId: String): String {
        return getPatternById(patternId)?.name ?: UiNaming.unknownLabel()
    }

    /**
     * An unknown pattern counts as one bar.
     */
    fun getPatternContentBars(patternId: String): Int {
        val pattern = getPatternById(patternId) ?: return 1
        return getPatternContentBars(pattern)
    }

    /**
     * Rounds content up to whole bars of 1024 steps: 1024 steps give 1, 1500 give 2, and 0 still
     * gives 1.
     */
    fun getPatternContentBars(pattern: PatternData): Int {
        val totalSteps = getPatternContentSteps(pattern)
        return maxOf(
            1,
            (totalSteps + 1023) / 1024
        )
    }

    /**
     * An unknown pattern counts as one bar of steps.
     */
    fun getPatternContentSteps(patternId: String): Int {
        val pattern = getPatternById(patternId) ?: return Timing.STEPS_PER_BAR
        return getPatternContentSteps(pattern)
    }

    /**
     * Content end in steps, never less than Timing.STEPS_PER_BAR. Audio patterns use the latest
     * clip end; MIDI patterns use the latest note end or controller point step plus one, across
     * the editor buffer and every channel.
     */
    fun getPatternContentSteps(pattern: PatternData): Int {
        if (pattern.isAudioPattern) {
            ensureAudioTracks(pattern)
            return pattern.audioTracks
                .flatMap { it.clips }
                .maxOfOrNull { it.startStep + it.lengthSteps.coerceAtLeast(1) }
                ?.coerceAtLeast(Timing.STEPS_PER_BAR)
                ?: Timing.STEPS_PER_BAR
        }
        ensurePatternChannels(pattern)
        // Committing puts unsaved editor notes into the selected channel so they are counted; this
        // read therefore changes the pattern.
        commitPatternEditorStateToSelectedChannel(pattern)
        val controllerEnd = pattern.controllerLanes.values.flatten().maxOfOrNull { it.step + 1 } ?: 0
        return maxOf(
            controllerEnd,
            pattern.channels.maxOfOrNull { channel ->
                channel.notes.maxOfOrNull { it.startStep + it.lengthSteps.coerceAtLeast(1) } ?: 0
            } ?: 0,
            pattern.channels.maxOfOrNull { channel ->
                channel.controllerLanes.values.flatten().maxOfOrNull { it.step + 1 } ?: 0
            } ?: 0
        ).coerceAtLeast(Timing.STEPS_PER_BAR)
    }

    /**
     * The copy goes right after the source with a new pattern id and a copied name; channel, note
     * and audio ids inside stay the same as the source's. Arranger clips are not duplicated.
     * Returns null for an unknown id.
     */
    fun copyPattern(patternId: String): PatternData? {
        val source = getPatternById(patternId) ?: return null
        commitPatternEditorStateToSelectedChannel(source)
        val sourceIndex = patternList.indexOfFirst { it.id == patternId }
        val insertIndex = if (sourceIndex == -1) patternList.size else sourceIndex + 1
        val copy = deepCopyPattern(source).copy(id = UUID.randomUUID().toString(), name = UiNaming.copiedName(source.name))
        patternList.add(insertIndex, copy)
        return copy
    }

    /**
     * Arranger clips using the pattern go with it, and an emptied list gets a fresh default
     * pattern so there is always one to edit.
     */
    fun deletePattern(patternId: String) {
        patternList.removeAll { it.id == patternId }
        arrangerClipList.removeAll { it.patternId == patternId }
        if (patternList.isEmpty()) {
            createPattern()
        }
    }

    fun getCachedSoundfontPresets(soundfontId: String): List<InstrumentCatalog.Preset>? {
        return soundfontPresetCache[soundfontId]
    }

    fun putCachedSoundfontPresets(soundfontId: String, presets: List<InstrumentCatalog.Preset>) {
        soundfontPresetCache[soundfontId] = presets
    }

    /**
     * Audio patterns are left alone. A MIDI pattern with channels only has a missing or stale
     * selection repaired by picking the first channel. One with no channels gets an instrument
     * channel built from copies of its pattern-level fields, and that channel is selected.
     */
    fun ensurePatternChannels(pattern: PatternData): PatternData {
        if (pattern.isAudioPattern) return pattern
        if (pattern.channels.isNotEmpty()) {
            if (pattern.selectedChannelId == null || pattern.channels.none { it.id == pattern.selectedChannelId }) {
                pattern.selectedChannelId = pattern.channels.first().id
            }
            return pattern
        }

        val migratedChannel = PatternChannelData(
            name = UiNaming.defaultInstrumentChannelName(1),
            type = "INSTRUMENT",
            selectedSoundfontId = pattern.selectedSoundfontId,
            selectedSoundfontName = pattern.selectedSoundfontName,
            selectedBank = pattern.selectedBank,
            selectedPresetName = pattern.selectedPresetName,
            selectedProgram = pattern.selectedProgram,
            patchSettings = pattern.patchSettings.copy(),
            lastNoteLengthSteps = pattern.lastNoteLengthSteps,
            lastNoteVelocity = pattern.lastNoteVelocity,
            controllerLanes = deepCopyControllerLanes(pattern.controllerLanes),
            notes = pattern.notes.map(::deepCopyNote).toMutableList()
        )
        pattern.channels.add(migratedChannel)
        pattern.selectedChannelId = migratedChannel.id
        return pattern
    }

    /**
     * Loads the selected channel, or the first, into the pattern's editor fields, overwriting
     * anything not yet committed; callers that may hold edits commit first.
     */
    fun preparePatternForEditing(pattern: PatternData): PatternData {
        if (pattern.isAudioPattern) {
            ensureAudioTracks(pattern)
            return pattern
        }
        ensurePatternChannels(pattern)
        val selected = getSelectedChannel(pattern)
        loadChannelIntoPatternEditor(pattern, selected ?: pattern.channels.first())
        return pattern
    }

    /**
     * Copies the editor fields into the selected channel, replacing its notes and controller lanes
     * with copies, so later buffer changes reach the channel only at the next commit. Audio
     * patterns are skipped.
     */
    fun commitPatternEditorStateToSelectedChannel(pattern: PatternData) {
        if (pattern.isAudioPattern) return
        ensurePatternChannels(pattern)
        val channel = getSelectedChannel(pattern) ?: return
        channel.selectedSoundfontId = pattern.selectedSoundfontId
        channel.selectedSoundfontName = pattern.selectedSoundfontName
        channel.selectedBank = pattern.selectedBank
        channel.selectedPresetName = pattern.selectedPresetName
        channel.selectedProgram = pattern.selectedProgram
        channel.patchSettings = pattern.patchSettings.copy()
        channel.lastNoteLengthSteps = pattern.lastNoteLengthSteps
        channel.lastNoteVelocity = pattern.lastNoteVelocity
        channel.controllerLanes.clear()
        channel.controllerLanes.putAll(deepCopyControllerLanes(pattern.controllerLanes))
        channel.notes.clear()
        channel.notes.addAll(pattern.notes.map(::deepCopyNote))
        refreshChannelDisplay(channel, pattern)
    }

    /**
     * Falls back to the first channel when the stored id matches none; null for audio patterns.
     */
    fun getSelectedChannel(pattern: PatternData): PatternChannelData? {
        if (pattern.isAudioPattern) return null
        ensurePatternChannels(pattern)
        return pattern.channels.firstOrNull { it.id == pattern.selectedChannelId } ?: pattern.channels.firstOrNull()
    }

    /**
     * Commits the current channel before loading the target, so switching keeps edits. An unknown
     * id returns null after the commit, leaving the selection as it was.
     */
    fun switchToChannel(pattern: PatternData, channelId: String): PatternChannelData? {
        ensurePatternChannels(pattern)
        commitPatternEditorStateToSelectedChannel(pattern)
        val target = pattern.channels.firstOrNull { it.id == channelId } ?: return null
        pattern.selectedChannelId = target.id
        loadChannelIntoPatternEditor(pattern, target)
        return target
    }

    /**
     * Commits first, then adds an instrument channel numbered one past the current instrument
     * count on the default preset, selects it and loads it into the editor.
     */
    fun createInstrumentChannel(pattern: PatternData): PatternChannelData {
        ensurePatternChannels(pattern)
        commitPatternEditorStateToSelectedChannel(pattern)
        val preset = defaultPreset()
        val index = pattern.channels.count { it.type == "INSTRUMENT" } + 1
        val channel = PatternChannelData(
            name = UiNaming.defaultInstrumentChannelName(index),
            type = "INSTRUMENT",
            selectedSoundfontName = bundledDefaultSoundfontName,
            selectedBank = preset.bank,
            selectedPresetName = preset.name,
            selectedProgram = preset.program,
            patchSettings = PatchSettingsData(),
            lastNoteLengthSteps = 64,
            lastNoteVelocity = 100,
            controllerLanes = mutableMapOf()
        )
        pattern.channels.add(channel)
        pattern.selectedChannelId = channel.id
        loadChannelIntoPatternEditor(pattern, channel)
        return channel
    }

    /**
     * Layer channels start with no members and placeholder sound labels; their notes are played
     * through the instruments later chosen with setLayerMembers.
     */
    fun createLayerChannel(pattern: PatternData): PatternChannelData {
        ensurePatternChannels(pattern)
        commitPatternEditorStateToSelectedChannel(pattern)
        val index = pattern.channels.count { it.type == "LAYER" } + 1
        val channel = PatternChannelData(
            name = UiNaming.defaultLayerChannelName(index),
            type = "LAYER",
            selectedSoundfontName = UiNaming.defaultLayerPlaceholder(),
            selectedBank = 0,
            selectedPresetName = UiNaming.noChannelsSelectedLabel(),
            selectedProgram = 0,
            patchSettings = PatchSettingsData(),
            lastNoteLengthSteps = 64,
            lastNoteVelocity = 100,
            controllerLanes = mutableMapOf()
        )
        pattern.channels.add(channel)
        pattern.selectedChannelId = channel.id
        loadChannelIntoPatternEditor(pattern, channel)
        return channel
    }

    /**
     * Blank names fall back to a default from defaultChannelNameFor; returns false for an unknown
     * id.
     */
    fun renameChannel(pattern: PatternData, channelId: String, newName: String): Boolean {
        ensurePatternChannels(pattern)
        val channel = pattern.channels.firstOrNull { it.id == channelId } ?: return false
        channel.name = newName.trim().ifEmpty { defaultChannelNameFor(channel, pattern) }
        return true
    }

    /**
     * Commits so the copy includes unsaved edits. For a layer, copies of the instrument channels
     * its members point to are saved too, so a paste can recreate them; members pointing to
     * missing or non-instrument channels are left out of that set.
     */
    fun copyChannelToClipboard(pattern: PatternData, channelId: String): Boolean {
        ensurePatternChannels(pattern)
        commitPatternEditorStateToSelectedChannel(pattern)
        val channel = pattern.channels.firstOrNull { it.id == channelId } ?: return false
        val referencedChannels = if (channel.isLayer()) {
            channel.layerMembers.mapNotNull { layerMember ->
                pattern.channels.firstOrNull { it.id == layerMember.channelId && it.isInstrument() }
            }.map(::deepCopyChannel)
        } else {
            emptyList()
        }
        channelClipboard = ChannelClipboardBundle(deepCopyChannel(channel), referencedChannels)
        return true
    }

    fun hasChannelClipboard(): Boolean = channelClipboard != null

    fun getChannelClipboardLabel(): String? = channelClipboard?.channel?.name

    /**
     * Returns null when the clipboard is empty. A layer's saved instruments are pasted first as
     * new channels with fresh ids and unique names, and the map records old id to new id. The
     * pasted layer then points its members at those ids, and members whose target is missing or
     * not an instrument are dropped.
     */
    fun pasteChannelIntoPattern(pattern: PatternData): PatternChannelData? {
        ensurePatternChannels(pattern)
        commitPatternEditorStateToSelectedChannel(pattern)
        val clipboard = channelClipboard ?: return null

        val remappedChannelIds = mutableMapOf<String, String>()

        if (clipboard.channel.isLayer()) {
            clipboard.referencedInstrumentChannels.forEach { instrumentCopy ->
                val instrumentName = uniqueChannelName(pattern, instrumentCopy.name)
                val pastedInstrument = deepCopyChannel(instrumentCopy).copy(
                    id = UUID.randomUUID().toString(),
                    name = instrumentName
                )
                pattern.channels.add(pastedInstrument)
                remappedChannelIds[instrumentCopy.id] = pastedInstrument.id
            }
        }

        val pastedChannel = run {
            val source = deepCopyChannel(clipboard.channel)
            val copiedName = uniqueChannelName(pattern, clipboard.channel.name)
            source.copy(id = UUID.randomUUID().toString(), name = copiedName)
        }

        if (pastedChannel.isLayer()) {
            pastedChannel.layerMembers.forEach { member ->
                member.channelId = remappedChannelIds[member.channelId] ?: member.channelId
            }
            pastedChannel.layerMembers.removeAll { member ->
                pattern.channels.none { it.id == member.channelId && it.isInstrument() }
            }
        }

        pattern.channels.add(pastedChannel)
        pattern.selectedChannelId = pastedChannel.id
        loadChannelIntoPatternEditor(pattern, pastedChannel)
        return pastedChannel
    }

    /**
     * Returns false for out-of-range indexes or a move to the same place. Only the order changes;
     * selection and editor fields are untouched.
     */
    fun moveChannelInPattern(
        pattern: PatternData,
        fromIndex: Int,
        toIndex: Int
    ): Boolean {
        ensurePatternChannels(pattern)
        val channels = pattern.channels
        if (fromIndex !in channels.indices || toIndex !in channels.indices || fromIndex == toIndex) {
            return false
        }
        val moved = channels.removeAt(fromIndex)
        channels.add(toIndex, moved)
        return true
    }

    /**
     * Refuses when one channel remains or the id is unknown. Commits first, removes the channel,
     * strips it from every layer's members and refreshes those labels. If it was selected the
     * first remaining channel takes over, and the editor buffer is reloaded from the selection.
     */
    fun deleteChannel(pattern: PatternData, channelId: String): Boolean {
        ensurePatternChannels(pattern)
        if (pattern.channels.size <= 1) return false
        commitPatternEditorStateToSelectedChannel(pattern)
        val target = pattern.channels.firstOrNull { it.id == channelId } ?: return false
        pattern.channels.removeAll { it.id == channelId }
        pattern.channels.forEach { channel ->
            if (channel.isLayer()) {
                channel.layerMembers.removeAll { it.channelId == channelId }
                refreshChannelDisplay(channel, pattern)
            }
        }
        // There were at least two channels before removal, so one remains here.
        val fallback = pattern.channels.firstOrNull() ?: return false
        if (pattern.selectedChannelId == target.id) {
            pattern.selectedChannelId = fallback.id
        }
        preparePatternForEditing(pattern)
        return true
    }

    /**
     * Keeps only members naming an instrument channel of this pattern, with mixLevel clamped to
     * 0..100, replacing the old list. If the layer is selected the buffer is reloaded so its label
     * fields match. Returns false when the id is not a layer.
     */
    fun setLayerMembers(
        pattern: PatternData,
        layerChannelId: String,
        members: List<LayerMemberData>
    ): Boolean {
        ensurePatternChannels(pattern)
        commitPatternEditorStateToSelectedChannel(pattern)
        val layer = pattern.channels.firstOrNull { it.id == layerChannelId && it.isLayer() } ?: return false
        val validInstrumentIds = pattern.channels.filter { it.isInstrument() }.map { it.id }.toSet()
        layer.layerMembers.clear()
        layer.layerMembers.addAll(
            members
                .filter { it.channelId in validInstrumentIds }
                .map { LayerMemberData(it.channelId, it.mixLevel.coerceIn(0, 100)) }
        )
        refreshChannelDisplay(layer, pattern)
        if (pattern.selectedChannelId == layer.id) {
            loadChannelIntoPatternEditor(pattern, layer)
        }
        return true
    }

    /**
     * Returns live channel objects, not copies, after committing the buffer.
     */
    fun getInstrumentChannels(pattern: PatternData): List<PatternChannelData> {
        ensurePatternChannels(pattern)
        commitPatternEditorStateToSelectedChannel(pattern)
        return pattern.channels.filter { it.isInstrument() }
    }

    fun getLayerChannels(pattern: PatternData): List<PatternChannelData> {
        ensurePatternChannels(pattern)
        commitPatternEditorStateToSelectedChannel(pattern)
        return pattern.channels.filter { it.isLayer() }
    }

    /**
     * Returns copies, so the UI cannot change channels through them.
     */
    fun getChannelsForUi(pattern: PatternData): List<PatternChannelData> {
        ensurePatternChannels(pattern)
        commitPatternEditorStateToSelectedChannel(pattern)
        return pattern.channels.map(::deepCopyChannel)
    }

    /**
     * Copies one channel into the pattern's editor fields and selects it. Notes and lanes are
     * copied, so buffer edits leave the channel unchanged until the next commit; whatever was in
     * the buffer is discarded.
     */
    fun loadChannelIntoPatternEditor(pattern: PatternData, channel: PatternChannelData) {
        pattern.selectedChannelId = channel.id
        pattern.selectedSoundfontId = channel.selectedSoundfontId
        pattern.selectedSoundfontName = channel.selectedSoundfontName
        pattern.selectedBank = channel.selectedBank
        pattern.selectedPresetName = channel.selectedPresetName
        pattern.selectedProgram = channel.selectedProgram
        pattern.patchSettings = channel.patchSettings.copy()
        pattern.lastNoteLengthSteps = channel.lastNoteLengthSteps
        pattern.lastNoteVelocity = channel.lastNoteVelocity
        pattern.controllerLanes.clear()
        pattern.controllerLanes.putAll(deepCopyControllerLanes(channel.controllerLanes))
        pattern.notes.clear()
        pattern.notes.addAll(channel.notes.map(::deepCopyNote))
        refreshChannelDisplay(channel, pattern)
    }

    /**
     * Only layers are touched: the sound label becomes the placeholder and the preset label lists
     * member channel names joined with commas and cut to 80 characters, or the no-channels label.
     * Members whose channel is gone are skipped.
     */
    fun refreshChannelDisplay(channel: PatternChannelData, pattern: PatternData) {
        if (!channel.isLayer()) return
        val names = channel.layerMembers.mapNotNull { member ->
            pattern.channels.firstOrNull { it.id == member.channelId }?.name
        }
        channel.selectedSoundfontName = UiNaming.defaultLayerPlaceholder()
        channel.selectedPresetName = names.takeIf { it.isNotEmpty() }?.joinToString(", ")?.take(80)
            ?: UiNaming.noChannelsSelectedLabel()
        channel.selectedBank = 0
        channel.selectedProgram = 0
    }

    /**
     * An instrument yields one spec with its own sound. A layer yields one spec per member
     * instrument, with notes and controllers from the layer, sound from the instrument, and an id
     * of layer id, colon, instrument id. Layer specs use the layer's output slot. Unknown ids
     * yield an empty list.
     */
    fun computePlaybackSpecsForChannel(
        pattern: PatternData,
        channelId: String
    ): List<PlaybackChannelSpec> {
        ensurePatternChannels(pattern)
        commitPatternEditorStateToSelectedChannel(pattern)
        val channel = pattern.channels.firstOrNull { it.id == channelId } ?: return emptyList()
        if (channel.isInstrument()) {
            return listOf(
                PlaybackChannelSpec(
                    channelId = channel.id,
                    displayName = channel.name,
                    notes = channel.notes.map(::deepCopyNote).toMutableList(),
                    controllerLanes = deepCopyControllerLanes(channel.controllerLanes),
                    selectedSoundfontId = channel.selectedSoundfontId,
                    selectedBank = channel.selectedBank,
                    selectedProgram = channel.selectedProgram,
                    patchSettings = channel.patchSettings.copy(),
                    resolvedSoundfontPath = getResolvedSoundfontPath(channel.selectedSoundfontId),
                    outputMixerSlotIndex = channel.outputMixerSlotIndex
                )
            )
        }
        return channel.layerMembers.mapNotNull { layerMember ->
            val instrument = pattern.channels.firstOrNull { it.id == layerMember.channelId && it.isInstrument() }
                ?: return@mapNotNull null
            PlaybackChannelSpec(
                channelId = "${channel.id}:${instrument.id}",
                displayName = "${channel.name} -> ${instrument.name}",
                notes = channel.notes.map(::deepCopyNote).toMutableList(),
                controllerLanes = deepCopyControllerLanes(channel.controllerLanes),
                selectedSoundfontId = instrument.selectedSoundfontId,
                selectedBank = instrument.selectedBank,
                selectedProgram = instrument.selectedProgram,
                patchSettings = mergeLayerPatch(channel.patchSettings, instrument.patchSettings, layerMember.mixLevel),
                resolvedSoundfontPath = getResolvedSoundfontPath(instrument.selectedSoundfontId),
                outputMixerSlotIndex = channel.outputMixerSlotIndex
            )
        }
    }

    /**
     * Specs for every channel in list order, built as in computePlaybackSpecsForChannel. A layer
     * with three valid members adds three specs, and an instrument used by a layer is played both
     * on its own and through the layer.
     */
    fun computeLayerPlaybackSpecs(pattern: PatternData): List<PlaybackChannelSpec> {
        ensurePatternChannels(pattern)
        commitPatternEditorStateToSelectedChannel(pattern)
        val output = mutableListOf<PlaybackChannelSpec>()
        pattern.channels
            .forEach { channel ->
                if (channel.isInstrument()) {
                    output += PlaybackChannelSpec(
                        channelId = channel.id,
                        displayName = channel.name,
                        notes = channel.notes.map(::deepCopyNote).toMutableList(),
                        controllerLanes = deepCopyControllerLanes(channel.controllerLanes),
                        selectedSoundfontId = channel.selectedSoundfontId,
                        selectedBank = channel.selectedBank,
                        selectedProgram = channel.selectedProgram,
                        patchSettings = channel.patchSettings.copy(),
                        resolvedSoundfontPath = getResolvedSoundfontPath(channel.selectedSoundfontId),
                        outputMixerSlotIndex = channel.outputMixerSlotIndex
                    )
                    return@forEach
                }
                // The return@forEach below leaves only this member lambda, so a missing instrument
                // skips that member and the loops continue.
                channel.layerMembers.forEach { layerMember ->
                    val instrument = pattern.channels.firstOrNull { it.id == layerMember.channelId && it.isInstrument() }
                        ?: return@forEach
                    output += PlaybackChannelSpec(
                        channelId = "${channel.id}:${instrument.id}",
                        displayName = "${channel.name} -> ${instrument.name}",
                        notes = channel.notes.map(::deepCopyNote).toMutableList(),
                        controllerLanes = deepCopyControllerLanes(channel.controllerLanes),
                        selectedSoundfontId = instrument.selectedSoundfontId,
                        selectedBank = instrument.selectedBank,
                        selectedProgram = instrument.selectedProgram,
                        patchSettings = mergeLayerPatch(channel.patchSettings, instrument.patchSettings, layerMember.mixLevel),
                        resolvedSoundfontPath = getResolvedSoundfontPath(instrument.selectedSoundfontId),
                        outputMixerSlotIndex = channel.outputMixerSlotIndex
                    )
                }
            }
        return output
    }

    /**
     * The instrument's patch with the layer's volume, level and pan modes and modulation. Level
     * scales by mixLevel/80: mix 40 turns 100 into 50, mix 100 turns 110 into 138, clamped to 127.
     * Pan shifts by the layer's distance from 64: instrument 70 with layer 54 gives 60.
     */
    private fun mergeLayerPatch(
        layerPatch: PatchSettingsData,
        instrumentPatch: PatchSettingsData,
        mixLevel: Int
    ): PatchSettingsData {
        val mixScale = (mixLevel.coerceIn(0, 100) / 80.0).coerceAtLeast(0.0)
        return instrumentPatch.copy(
            channelVolume = layerPatch.channelVolume.coerceIn(0, 100),
            levelCcMode = layerPatch.levelCcMode,
            level = (instrumentPatch.level * mixScale).roundToInt().coerceIn(0, 127),
            panCcMode = layerPatch.panCcMode,
            pan = (instrumentPatch.pan + (layerPatch.pan - 64)).coerceIn(0, 127),
            modulation = layerPatch.modulation
        )
    }

    /**
     * Layers are named from their 1-based position in the channel list; instruments from the count
     * of instrument channels.
     */
    private fun defaultChannelNameFor(channel: PatternChannelData, pattern: PatternData): String {
        if (channel.isLayer()) {
            return UiNaming.defaultLayerChannelName(pattern.channels.indexOf(channel) + 1)
        }
        return UiNaming.defaultInstrumentChannelName(pattern.channels.count { it.isInstrument() })
    }

    /**
     * Returns the trimmed base name if no channel has it. Otherwise it tries the copied name of
     * the base, then that name with 3, 4 and so on appended after a space, until a free name is
     * found.
     */
    private fun uniqueChannelName(pattern: PatternData, baseName: String): String {
        val cleanBase = baseName.trim().ifEmpty { UiNaming.defaultChannelName() }
        val existing = pattern.channels.map { it.name }.toSet()
        if (cleanBase !in existing) return cleanBase

        var candidate = UiNaming.copiedName(baseName)
        var copyNumber = 2
        while (candidate in existing) {
            candidate = UiNaming.copiedName(baseName) + if (copyNumber == 2) "" else " ${copyNumber}"
            copyNumber += 1
        }
        return candidate
    }

    /**
     * Builds new point objects in a new insertion-ordered map, so edits to the copy never reach
     * the source lanes.
     */
    private fun deepCopyControllerLanes(source: MutableMap<String, MutableList<ControllerPointData>>): MutableMap<String, MutableList<ControllerPointData>> {
        return linkedMapOf<String, MutableList<ControllerPointData>>().apply {
            source.forEach { (key, value) ->
                put(
                    key,
                    value.map {
                        ControllerPointData(
                            step = it.step,
                            value = it.value,
                            curveModeToNext = it.curveModeToNext,
                            curveAmountToNext = it.curveAmountToNext
                        )
                    }.toMutableList()
                )
            }
        }
    }

    /**
     * Commits the source's editor buffer before copying, so the source itself changes; all ids are
     * kept. The copy's editor fields are then reloaded from its selected channel.
     */
    private fun deepCopyPattern(pattern: PatternData): PatternData {
        ensurePatternChannels(pattern)
        commitPatternEditorStateToSelectedChannel(pattern)
        return PatternData(
            id = pattern.id,
            name = pattern.name,
            type = pattern.type,
            visibleBars = pattern.visibleBars,
            selectedSoundfontId = pattern.selectedSoundfontId,
            selectedSoundfontName = pattern.selectedSoundfontName,
            selectedBank = pattern.selectedBank,
            selectedPresetName = pattern.selectedPresetName,
            selectedProgram = pattern.selectedProgram,
            patchSettings = pattern.patchSettings.copy(),
            lastNoteLengthSteps = pattern.lastNoteLengthSteps,
            lastNoteVelocity = pattern.lastNoteVelocity,
            pianoRollScrollX = pattern.pianoRollScrollX,
            pianoRollScrollY = pattern.pianoRollScrollY,
            patternSnapMode = pattern.patternSnapMode,
            stepsPerBar = pattern.stepsPerBar,
            timingResolutionVersion = pattern.timingResolutionVersion,
            controllerLanes = deepCopyControllerLanes(pattern.controllerLanes),
            notes = pattern.notes.map(::deepCopyNote).toMutableList(),
            channels = pattern.channels.map(::deepCopyChannel).toMutableList(),
            selectedChannelId = pattern.selectedChannelId,
            audioTracks = pattern.audioTracks.map(::deepCopyAudioTrack).toMutableList(),
            selectedAudioTrackId = pattern.selectedAudioTrackId
        ).also { copy -> preparePatternForEditing(copy) }
    }

    /**
     * Keeps the same id; callers that need a distinct channel replace it afterwards, as the paste
     * does.
     */
    private fun deepCopyChannel(channel: PatternChannelData): PatternChannelData {
        return PatternChannelData(
            id = channel.id,
            name = channel.name,
            type = channel.type,
            outputMixerSlotIndex = channel.outputMixerSlotIndex,
            selectedSoundfontId = channel.selectedSoundfontId,
            selectedSoundfontName = channel.selectedSoundfontName,
            selectedBank = channel.selectedBank,
            selectedPresetName = channel.selectedPresetName,
            selectedProgram = channel.selectedProgram,
            patchSettings = channel.patchSettings.copy(),
            lastNoteLengthSteps = channel.lastNoteLengthSteps,
            lastNoteVelocity = channel.lastNoteVelocity,
            controllerLanes = deepCopyControllerLanes(channel.controllerLanes),
            notes = channel.notes.map(::deepCopyNote).toMutableList(),
            layerMembers = channel.layerMembers.map { LayerMemberData(it.channelId, it.mixLevel) }.toMutableList()
        )
    }

    /**
     * Keeps the note id, so copies of a note share it with the source.
     */
    private fun deepCopyNote(note: MidiNoteData): MidiNoteData {
        return MidiNoteData(
            id = note.id,
            pitch = note.pitch,
            startStep = note.startStep,
            lengthSteps = note.lengthSteps,
            velocity = note.velocity
        )
    }

    /**
     * Clips go into a new list one by one; track and clip ids stay.
     */
    private fun deepCopyAudioTrack(track: AudioTrackData): AudioTrackData {
        return track.copy(clips = track.clips.map(::deepCopyAudioClip).toMutableList())
    }

    private fun deepCopyAudioClip(clip: AudioClipData): AudioClipData {
        return clip.copy()
    }

    /**
     * MIDI patterns pass through unchanged. Audio patterns get one default track when empty and a
     * valid selection, falling back to the first track.
     */
    fun ensureAudioTracks(pattern: PatternData): PatternData {
        if (!pattern.isAudioPattern) return pattern
        if (pattern.audioTracks.isEmpty()) {
            val initialTrack = AudioTrackData(name = UiNaming.defaultTrackName(0))
            pattern.audioTracks += initialTrack
            pattern.selectedAudioTrackId = initialTrack.id
        }
        if (pattern.selectedAudioTrackId == null || pattern.audioTracks.none { it.id == pattern.selectedAudioTrackId }) {
            pattern.selectedAudioTrackId = pattern.audioTracks.firstOrNull()?.id
        }
        return pattern
    }

    /**
     * Named from the current track count, so the second track gets the default name for index 1;
     * the new track becomes selected.
     */
    fun addAudioTrack(pattern: PatternData): AudioTrackData {
        ensureAudioTracks(pattern)
        val newTrack = AudioTrackData(name = UiNaming.defaultTrackName(pattern.audioTracks.size))
        pattern.audioTracks += newTrack
        pattern.selectedAudioTrackId = newTrack.id
        return newTrack
    }

    /**
     * Blank names keep the current name; an unknown id does nothing.
     */
    fun renameAudioTrack(
        pattern: PatternData,
        trackId: String,
        newName: String
    ) {
        ensureAudioTracks(pattern)
        val track = pattern.audioTracks.firstOrNull { it.id == trackId } ?: return
        track.name = newName.trim().ifEmpty { track.name }
    }

    /**
     * The copy goes right after the source and is selected; the track and each of its clips get
     * new ids so they do not clash with the source's. Returns null for an unknown id.
     */
    fun copyAudioTrack(pattern: PatternData, trackId: String): AudioTrackData? {
        ensureAudioTracks(pattern)
        val sourceIndex = pattern.audioTracks.indexOfFirst { it.id == trackId }
        if (sourceIndex == -1) return null
        val source = pattern.audioTracks[sourceIndex]
        val copy = deepCopyAudioTrack(source).copy(
            id = UUID.randomUUID().toString(),
            name = UiNaming.copiedName(source.name),
            clips = source.clips.map { clip ->
                deepCopyAudioClip(clip).copy(id = UUID.randomUUID().toString())
            }.toMutableList()
        )
        pattern.audioTracks.add(sourceIndex + 1, copy)
        pattern.selectedAudioTrackId = copy.id
        return copy
    }

    /**
     * Refuses to delete the only track or an unknown id. Selection moves to the track now at the
     * deleted position, or to the last track when the deleted one was at the end.
     */
    fun deleteAudioTrack(pattern: PatternData, trackId: String): Boolean {
        ensureAudioTracks(pattern)
        if (pattern.audioTracks.size <= 1) return false
        val targetIndex = pattern.audioTracks.indexOfFirst { it.id == trackId }
        if (targetIndex == -1) return false
        pattern.audioTracks.removeAt(targetIndex)
        pattern.selectedAudioTrackId = pattern.audioTracks.getOrNull(targetIndex)?.id
            ?: pattern.audioTracks.lastOrNull()?.id
        return true
    }

    /**
     * Looks only at the solo flags of this pattern's audio tracks.
     */
    fun hasSoloAudioTrack(pattern: PatternData): Boolean {
        ensureAudioTracks(pattern)
        return pattern.audioTracks.any { it.solo }
    }

    /**
     * Latest clip end in steps, counting each clip as at least one step, and never less than one
     * bar.
     */
    fun getAudioPatternPlaybackEndSteps(pattern: PatternData): Int {
        ensureAudioTracks(pattern)
        return pattern.audioTracks
            .flatMap { it.clips }
            .maxOfOrNull { it.startStep + it.lengthSteps.coerceAtLeast(1) }
            ?.coerceAtLeast(Timing.STEPS_PER_BAR)
            ?: Timing.STEPS_PER_BAR
    }

    fun getSelectedAudioTrack(pattern: PatternData): AudioTrackData? {
        ensureAudioTracks(pattern)
        return pattern.audioTracks.firstOrNull { it.id == pattern.selectedAudioTrackId } ?: pattern.audioTracks.firstOrNull()
    }

    /**
     * Places copies end to end from the track's last clip end, or from 0 on an empty track; a
     * length below 1 still advances by 1. The given track is used, else the selected one, which
     * becomes selected. Clips keep source ids. Last end 2048 with lengths 512 and 256 gives starts
     * 2048 and 2560.
     */
    fun appendAudioClips(
        pattern: PatternData,
        clipsToAppend: List<AudioClipData>,
        trackId: String? = null
    ): List<AudioClipData> {
        ensureAudioTracks(pattern)
        val track = pattern.audioTracks.firstOrNull { it.id == trackId } ?: getSelectedAudioTrack(pattern) ?: return emptyList()
        var nextStep = track.clips.maxOfOrNull { it.startStep + it.lengthSteps.coerceAtLeast(1) } ?: 0
        val appended = mutableListOf<AudioClipData>()
        clipsToAppend.forEach { source ->
            val copy = deepCopyAudioClip(source).copy(startStep = nextStep)
            nextStep += copy.lengthSteps.coerceAtLeast(1)
            track.clips += copy
            appended += copy
        }
        pattern.selectedAudioTrackId = track.id
        return appended
    }

    /**
     * Works like appendAudioClips but starts at startStep, with negatives read as 0. Existing
     * clips are not moved, so new ones may cover the same steps.
     */
    fun insertAudioClipsAt(
        pattern: PatternData,
        clipsToInsert: List<AudioClipData>,
        startStep: Int,
        trackId: String? = null
    ): List<AudioClipData> {
        ensureAudioTracks(pattern)
        val track = pattern.audioTracks.firstOrNull { it.id == trackId } ?: getSelectedAudioTrack(pattern) ?: return emptyList()
        var nextStep = startStep.coerceAtLeast(0)
        val inserted = mutableListOf<AudioClipData>()
        clipsToInsert.forEach { source ->
            val copy = deepCopyAudioClip(source).copy(startStep = nextStep)
            nextStep += copy.lengthSteps.coerceAtLeast(1)
            track.clips += copy
            inserted += copy
        }
        pattern.selectedAudioTrackId = track.id
        return inserted
    }

    /**
     * Searches every track of the pattern; blank names keep the old name and an unknown id does
     * nothing.
     */
    fun renameAudioClip(
        pattern: PatternData,
        clipId: String,
        newName: String
    ) {
        ensureAudioTracks(pattern)
        val clip = pattern.audioTracks
            .asSequence()
            .flatMap { it.clips.asSequence() }
            .firstOrNull { it.id == clipId }
            ?: return
        clip.name = newName.trim().ifEmpty { clip.name }
    }

    /**
     * Returns copies; changes go through the other effect methods or through the live object
     * returned by getMixerEffect.
     */
    fun getMixerEffects(trackIndex: Int): MutableList<MixerEffectData> {
        return resolveMixerEffectTarget(trackIndex)?.map(::deepCopyMixerEffect)?.toMutableList() ?: mutableListOf()
    }

    /**
     * Appends a default effect built by MixerEffectSpecs; an index with no insert does nothing.
     */
    fun addMixerEffect(
        trackIndex: Int,
        category: String,
        name: String
    ) {
        val targetList = resolveMixerEffectTarget(trackIndex) ?: return
        targetList += MixerEffectSpecs.createDefaultEffect(category, name)
    }

    fun getMixerEffect(
        trackIndex: Int,
        effectIndex: Int
    ): MixerEffectData? {
        return resolveMixerEffectTarget(trackIndex)?.getOrNull(effectIndex)
    }

    fun deleteMixerEffect(
        trackIndex: Int,
        effectIndex: Int
    ) {
        val targetList = resolveMixerEffectTarget(trackIndex) ?: return
        if (effectIndex !in targetList.indices) return
        targetList.removeAt(effectIndex)
    }

    /**
     * The target is clamped after removal: in a three-effect list, moving 0 to 10 puts the effect
     * at the end, index 2.
     */
    fun moveMixerEffect(
        trackIndex: Int,
        fromIndex: Int,
        requestedToIndex: Int
    ) {
        val targetList = resolveMixerEffectTarget(trackIndex) ?: return
        if (fromIndex !in targetList.indices) return
        val moved = targetList.removeAt(fromIndex)
        targetList.add(requestedToIndex.coerceIn(0, targetList.size), moved)
    }

    /**
     * Returns false only when the index names no insert. An empty chain is still copied, but
     * hasMixerEffectChainClipboard then reports false.
     */
    fun copyMixerEffectChain(trackIndex: Int): Boolean {
        val targetList = resolveMixerEffectTarget(trackIndex) ?: return false
        mixerEffectChainClipboard = targetList.map(::deepCopyMixerEffect).toMutableList()
        return true
    }

    fun hasMixerEffectChainClipboard(): Boolean = !mixerEffectChainClipboard.isNullOrEmpty()

    /**
     * Appends fresh copies after the existing effects and returns how many were added, or 0 when
     * there is no target or nothing to paste.
     */
    fun pasteMixerEffectChain(trackIndex: Int): Int {
        val targetList = resolveMixerEffectTarget(trackIndex) ?: return 0
        val clipboard = mixerEffectChainClipboard ?: return 0
        if (clipboard.isEmpty()) return 0
        val pastedEffects = clipboard.map(::deepCopyMixerEffect).toMutableList()
        targetList.addAll(pastedEffects)
        return pastedEffects.size
    }

    /**
     * Negative indexes mean the master chain; others give the insert's live list, or null past the
     * last insert.
     */
    private fun resolveMixerEffectTarget(trackIndex: Int): MutableList<MixerEffectData>? {
        if (trackIndex < 0) return masterMixerEffects
        return getMixerInsert(trackIndex)?.effects
    }

    /**
     * Clipboard entry: the copied channel plus copies of the instruments a copied layer refers to.
     */
    private data class ChannelClipboardBundle(
        val channel: PatternChannelData,
        val referencedInstrumentChannels: List<PatternChannelData>
    )

    /**
     * Builds a new insert with the same settings and copied effects.
     */
    private fun deepCopyMixerInsert(insert: MixerInsertData): MixerInsertData {
        return MixerInsertData(
            name = insert.name,
            muted = insert.muted,
            solo = insert.solo,
            volume = insert.volume,
            pan = insert.pan,
            effects = insert.effects.map(::deepCopyMixerEffect).toMutableList()
        )
    }

    private fun deepCopyMixerEffect(effect: MixerEffectData): MixerEffectData {
        return effect.copy()
    }

    /**
     * One playable voice handed to playback: notes and lanes are copies, and resolvedSoundfontPath
     * is null for an unknown font id. An outputMixerSlotIndex of -1 routes to Master.
     */
    data class PlaybackChannelSpec(
        val channelId: String,
        val displayName: String,
        val notes: MutableList<MidiNoteData>,
        val controllerLanes: MutableMap<String, MutableList<ControllerPointData>>,
        val selectedSoundfontId: String?,
        val selectedBank: Int,
        val selectedProgram: Int,
        val patchSettings: PatchSettingsData,
        val resolvedSoundfontPath: String?,
        val outputMixerSlotIndex: Int = -1
    )


    /**
     * Copies the clip field by field into a new object.
     */
    private fun deepCopyClip(clip: SavedArrangerClipData): SavedArrangerClipData {
        return SavedArrangerClipData(
            patternId = clip.patternId,
            track = clip.track,
            startBar = clip.startBar,
            lengthBars = clip.lengthBars,
            startStep = clip.startStep,
            clipOffsetSteps = clip.clipOffsetSteps,
            clipLengthSteps = clip.clipLengthSteps
        )
    }

    /**
     * Keeps the soundfont id, so channel references stay valid in the copy.
     */
    private fun deepCopySoundfont(soundfont: ProjectSoundfontData): ProjectSoundfontData {
        return ProjectSoundfontData(
            id = soundfont.id,
            displayName = soundfont.displayName,
            uriString = soundfont.uriString,
            localPath = soundfont.localPath
        )
    }

    /**
     * Outputs on the removed slot fall back to Master (-1), later ones shift down by one, and
     * earlier ones and Master stay.
     */
    private fun normalizeOutputSlotAfterDelete(current: Int, removedIndex: Int): Int {
        if (current < 0) return -1
        if (current == removedIndex) return -1
        return if (current > removedIndex) current - 1 else current
    }

    /**
     * Remaps a stored output when one item moves from fromIndex to targetIndex. Moving 1 to 3: 1
     * becomes 3, 2 and 3 become 1 and 2, 0 and 4 stay. Moving 3 to 1: 3 becomes 1, 1 and 2 become
     * 2 and 3.
     */
    private fun remapMovedOutputSlot(current: Int, fromIndex: Int, targetIndex: Int): Int {
        if (current < 0) return -1
        if (current == fromIndex) return targetIndex
        if (fromIndex < targetIndex && current in (fromIndex + 1)..targetIndex) {
            return current - 1
        }
        return if (fromIndex > targetIndex && current in targetIndex until fromIndex) current + 1 else current
    }

    /**
     * Runs on first access, after every property initializer above, so a fresh object already has
     * the default inserts and one MIDI pattern.
     */
    init {
        ensureMixerInserts()
        if (patternList.isEmpty()) {
            createPattern()
        }
    }
}
