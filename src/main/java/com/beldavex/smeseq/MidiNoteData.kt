package com.beldavex.smeseq

import java.util.UUID

/**
 * Represents a MIDI note for the piano roll
 */
data class MidiNoteData(
    val id: String = UUID.randomUUID().toString(),
    var pitch: Int,
    var startStep: Int,     // position in steps
    var lengthSteps: Int = 1,  // length in steps
    var velocity: Int = 100
)
