package com.beldavex.smeseq

import java.util.UUID

/**
 * One channel of a MIDI pattern: an INSTRUMENT plays its own soundfont preset, a LAYER plays its
 * notes through the instrument channels named by layerMembers. An outputMixerSlotIndex of -1
 * routes to master.
 */
data class PatternChannelData(
    val id: String = UUID.randomUUID().toString(),
    var name: String,
    var type: String = "INSTRUMENT",
    var outputMixerSlotIndex: Int = -1,
    var selectedSoundfontId: String? = null,
    var selectedSoundfontName: String,
    var selectedBank: Int = 0,
    var selectedPresetName: String,
    var selectedProgram: Int = 0,
    var patchSettings: PatchSettingsData = PatchSettingsData(),
    var lastNoteLengthSteps: Int = 64,
    var lastNoteVelocity: Int = 100,
    val controllerLanes: MutableMap<String, MutableList<ControllerPointData>> = linkedMapOf(),
    val notes: MutableList<MidiNoteData> = mutableListOf(),
    val layerMembers: MutableList<LayerMemberData> = mutableListOf()
) {
    fun isLayer(): Boolean = type == "LAYER"
    fun isInstrument(): Boolean = type == "INSTRUMENT"
}
