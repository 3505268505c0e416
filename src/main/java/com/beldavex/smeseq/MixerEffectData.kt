package com.beldavex.smeseq

/**
 * Represents an effect in the mixer
 */
data class MixerEffectData(
    var category: String,
    var name: String,
    // Effect parameters
    var wetLevel: Int = 100,
    var dryLevel: Int = 0,
    var size: Int = 64,
    var width: Int = 64,
    var lowCut: Int = 0,
    var highCut: Int = 127,

    var decay: Int = 64,
    var damp: Int = 64,
    var preDelay: Int = 0,
    var stereoWidth: Int = 64,
    var feedback: Int = 32,
    var delayTime: Int = 64,
    var sync: Boolean = false,
    var stereo: Boolean = true,

    // Volume and pan
    var volume: Int = 100,
    var pan: Int = 64
)
