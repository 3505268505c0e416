package com.beldavex.smeseq

/**
 * Every parameter has a default, so PatchSettingsData() yields a complete patch. All fields are
 * var, so any holder can change a shared instance in place; copy() gives an independent one.
 * Equals and hashCode follow every field, so avoid mutating instances used as map keys.
 */
data class PatchSettingsData(
    // # Volume, level and pan
    var channelVolume: Int = 60,       // Channel Volume
    var levelCcMode: String = "CC11",  // Level CC mode
    var level: Int = 80,               // Level

    var panCcMode: String = "CC10",    // Pan CC mode
    var pan: Int = 64,                 // Pan

    // # Amplitude settings
    var ampAttack: Int = 64,           // Amplitude Attack Time
    var ampDecay: Int = 64,            // Amplitude Decay Time
    var ampSustain: Int = 64,          // Amplitude Sustain Level
    var ampRelease: Int = 64,          // Amplitude Release Time

    // # Amplitude LFO settings
    var lfoRate: Int = 64,             // LFO Rate
    var lfoDepth: Int = 64,            // Tremolo Depth

    // # Filter settings
    var filterCutoff: Int = 64,        // Filter Cutoff Frequency
    var filterResonance: Int = 64,     // Filter Resonance

    var filterAttack: Int = 64,        // Filter Attack Time
    var filterDecay: Int = 64,         // Filter Decay Time
    var filterSustain: Int = 64,       // Filter Sustain Level
    var filterRelease: Int = 64,       // Filter Release Time

    var filterEnvAmount: Int = 64,     // Filter Envelope Depth
    var filterLfoRate: Int = 64,       // Filter LFO Rate
    var filterLfoDepth: Int = 64,      // Filter LFO Depth

    // # Vibrato
    var vibratoDepth: Int = 64,        // Vibrato Depth
    var vibratoRate: Int = 64,          // Vibrato Rate

    // ## Modulation
    var modulation: Int = 0
)
