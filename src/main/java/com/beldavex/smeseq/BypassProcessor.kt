/*
 * Effect that leaves both channel buffers untouched.
 */
package com.beldavex.smeseq

internal class BypassProcessor : EffectProcessor {
    override fun process(left: FloatArray, right: FloatArray, effect: MixerEffectData, sampleRate: Int, bpm: Int) = Unit
}
