package com.beldavex.smeseq

import java.util.UUID

/**
 * Représente une note MIDI pour la piano roll
 */
data class MidiNoteData(
    val id: String = UUID.randomUUID().toString(),
    var pitch: Int,
    var startStep: Int,     // position en steps
    var lengthSteps: Int = 1,  // longueur en steps
    var velocity: Int = 100
)
