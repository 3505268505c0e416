/*
 * Runs each bus's effect list in place on its stereo buffers, in list order. It keeps one stateful
 * processor per slot, list position and effect name, created on first use and reused on later
 * calls; clear drops them all.
 */
package com.beldavex.smeseq

class MixerFxRuntime(private val sampleRate: Int) {
    private val processors = mutableMapOf<String, EffectProcessor>()
    fun clear() { processors.clear() }
    fun processBus(
        slotIndex: Int,
        left: FloatArray,
        right: FloatArray,
        effects: List<MixerEffectData>,
        bpm: Int
    ) {
        effects.forEachIndexed { idx, fx ->
            val key = "$slotIndex:$idx:${fx.name}"
            val processor = processors.getOrPut(key) { createProcessor(fx.name) }
            processor.process(left, right, fx, sampleRate, bpm)
        }
    }
    /**
     * Unrecognised names fall back to a BypassProcessor.
     */
    private fun createProcessor(name: String): EffectProcessor = when (name) {
        "Vol/Pan" -> VolPanProcessor()
        "Reverb" -> ReverbProcessor(sampleRate)
        "Tape Delay" -> TapeDelayProcessor(sampleRate)
        "Early Reflection" -> EarlyReflectionProcessor(sampleRate)
        else -> BypassProcessor()
    }
}
