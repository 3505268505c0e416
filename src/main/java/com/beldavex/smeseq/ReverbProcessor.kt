/*
 * Adds a stereo reverb to a pair of sample buffers in place. Each channel is pre-delayed, passed
 * through four parallel comb filters whose outputs are averaged, then through two allpass filters
 * in series, widened by mid/side scaling, and mixed with the dry signal through a soft clip. Left
 * and right use different delay lengths, so their reflections differ. Filter and delay state lives
 * in the instance and carries over from one call to the next, so one instance serves one
 * continuous stream.
 */
package com.beldavex.smeseq

import kotlin.math.roundToInt

class ReverbProcessor(sampleRate: Int) : EffectProcessor {
    private val leftComb = arrayOf(
        CombFilter((0.0297f * sampleRate).roundToInt()),
        CombFilter((0.0371f * sampleRate).roundToInt()),
        CombFilter((0.0411f * sampleRate).roundToInt()),
        CombFilter((0.0437f * sampleRate).roundToInt())
    )
    private val rightComb = arrayOf(
        CombFilter((0.0307f * sampleRate).roundToInt()),
        CombFilter((0.0323f * sampleRate).roundToInt()),
        CombFilter((0.0409f * sampleRate).roundToInt()),
        CombFilter((0.0451f * sampleRate).roundToInt())
    )
    private val leftAllpass = arrayOf(
        AllPassFilter((0.005f * sampleRate).roundToInt()),
        AllPassFilter((0.0017f * sampleRate).roundToInt())
    )
    private val rightAllpass = arrayOf(
        AllPassFilter((0.0043f * sampleRate).roundToInt()),
        AllPassFilter((0.0019f * sampleRate).roundToInt())
    )
    private val preDelayL = DelayLine(maxOf(1, (sampleRate * 0.25f).roundToInt()))
    private val preDelayR = DelayLine(maxOf(1, (sampleRate * 0.25f).roundToInt()))

    override fun process(left: FloatArray, right: FloatArray, effect: MixerEffectData, sampleRate: Int, bpm: Int) {
        val wet = effect.wetLevel.coerceIn(0, 127) / 127f
        val dry = effect.dryLevel.coerceIn(0, 127) / 127f
        // Control values from 0 to 127 map linearly. Size spans 0.7 to 1.9 and decay spans 0.55 to
        // 0.95, and the combs receive their product.
        val size = (effect.size.coerceIn(0, 127) / 127f) * 1.2f + 0.7f
        val decay = (effect.decay.coerceIn(0, 127) / 127f) * 0.4f + 0.55f
        val damp = (effect.damp.coerceIn(0, 127) / 127f) * 0.6f + 0.08f
        // Pre-delay reaches a quarter second at 127, which matches the capacity given to the delay
        // lines. For example, 44100 Hz gives 11025 samples.
        val preDelaySamples = (sampleRate * ((effect.preDelay.coerceIn(0, 127) / 127f) * 0.25f)).roundToInt()
        val width = effect.stereoWidth.coerceIn(0, 127) / 127f
        leftComb.forEach { it.set(decay * size, damp) }
        rightComb.forEach { it.set(decay * size, damp) }
        for (i in left.indices) {
            val dl = preDelayL.process(left[i], preDelaySamples)
            val dr = preDelayR.process(right[i], preDelaySamples)
            var l = 0f
            var r = 0f
            leftComb.forEach { l += it.process(dl) }
            rightComb.forEach { r += it.process(dr) }
            // Dividing by four averages the four comb outputs, so adding combs does not raise the
            // level.
            l *= 0.25f
            r *= 0.25f
            leftAllpass.forEach { l = it.process(l) }
            rightAllpass.forEach { r = it.process(r) }
            // Mid/side widening of the wet signal
            val mid = (l + r) * 0.5f
            val side = (l - r) * 0.5f
            // The scale runs from 0.05 at width 0, which is nearly mono, to 2.0 at 127, and is
            // about 1.0 near 64.
            val widthScale = 0.05f + (1.95f * width)
            l = mid + (side * widthScale)
            r = mid - (side * widthScale)
            left[i] = softClip((left[i] * dry) + (l * wet))
            right[i] = softClip((right[i] * dry) + (r * wet))
        }
    }
}
