/*
 * Holds the editable state of one pattern: its sound choice, piano-roll view, snap and timing
 * settings, and the notes, channels, controller lanes and audio tracks it owns. The derived flags
 * read only the type string.
 */
package com.beldavex.smeseq

import java.util.UUID

/**
 * Each new instance gets a random UUID id by default, but copy() keeps the existing id and shares
 * the same mutable lists and map unless new ones are passed.
 */
data class PatternData(
    val id: String = UUID.randomUUID().toString(),
    var name: String,
    var type: String = "MIDI",
    var visibleBars: Int = 8,
    var selectedSoundfontId: String? = null,
    var selectedSoundfontName: String = "Default Soundfont",
    var selectedBank: Int = 0,
    var selectedPresetName: String = "Grand Piano",
    var selectedProgram: Int = 0,
    var patchSettings: PatchSettingsData = PatchSettingsData(),
    var lastNoteLengthSteps: Int = 1,
    var lastNoteVelocity: Int = 100,
    var pianoRollScrollX: Int? = null,
    var pianoRollScrollY: Int? = null,
    var pianoRollStepWidthPx: Float? = null,
    var pianoRollRowHeightPx: Float? = null,
    var patternSnapMode: String = SnapResolution.SIXTEENTH.storageName,
    var stepsPerBar: Int = Timing.STEPS_PER_BAR,
    var timingResolutionVersion: Int = Timing.TIMING_RESOLUTION_VERSION,
    val controllerLanes: MutableMap<String, MutableList<ControllerPointData>> = linkedMapOf(),
    val notes: MutableList<MidiNoteData> = mutableListOf(),
    val channels: MutableList<PatternChannelData> = mutableListOf(),
    var selectedChannelId: String? = null,
    val audioTracks: MutableList<AudioTrackData> = mutableListOf(),
    var selectedAudioTrackId: String? = null,
) {
    val isAudioPattern: Boolean get() = type == "AUDIO"
    /**
     * Any type other than exactly "AUDIO", including a differently cased or unknown string, makes
     * the pattern MIDI.
     */
    val isMidiPattern: Boolean get() = !isAudioPattern
}
