/*
 * Common call shape for stereo effects, which receive the effect settings, sample rate and tempo.
 */
package com.beldavex.smeseq

internal interface EffectProcessor {
    fun process(left: FloatArray, right: FloatArray, effect: MixerEffectData, sampleRate: Int, bpm: Int)
}
