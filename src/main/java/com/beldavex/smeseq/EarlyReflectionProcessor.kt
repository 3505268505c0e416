/*
 * Stereo early-reflection effect that rewrites the buffers in place. Each frame is stored in ring
 * buffers, and five delayed taps with falling gains are summed and cross-mixed between channels.
 * The wet sum is lowpassed, then highpassed, and added to the dry input through softClip. Buffer
 * and filter state persist across process calls.
 */
package com.beldavex.smeseq

import kotlin.math.max
import kotlin.math.roundToInt

internal class EarlyReflectionProcessor(sampleRate: Int) : EffectProcessor {
    /**
     * The ring holds 0.35 s, so at 48000 Hz that is 16800 frames.
     */
    private val maxDelayFrames = max(1, (sampleRate * 0.35f).roundToInt())
    private val leftBuffer = FloatArray(maxDelayFrames)
    private val rightBuffer = FloatArray(maxDelayFrames)
    private var writeIndex = 0
    private var lpL = 0f
    private var lpR = 0f
    private var hpL = 0f
    private var hpR = 0f
    private var prevInL = 0f
    private var prevInR = 0f

    override fun process(left: FloatArray, right: FloatArray, effect: MixerEffectData, sampleRate: Int, bpm: Int) {
        val dry = effect.dryLevel.coerceIn(0, 127) / 127f
        val wet = effect.wetLevel.coerceIn(0, 127) / 127f
        val size = effect.size.coerceIn(0, 127) / 127f
        val width = effect.width.coerceIn(0, 127) / 127f
        val lpAlpha = lowpassAlpha(effect.highCut, sampleRate)
        val hpAlpha = highpassAlpha(effect.lowCut, sampleRate)
        // Size sets the first tap between 10 ms (size 0) and 90 ms (size 127). The last tap, at
        // 3.7 times that, reaches 333 ms, which stays under the 350 ms ring.
        val baseMs = 10f + size * 80f
        val taps = floatArrayOf(baseMs, baseMs * 1.45f, baseMs * 2.0f, baseMs * 2.8f, baseMs * 3.7f)
        val taps_gain = floatArrayOf(0.95f, 0.78f, 0.62f, 0.46f, 0.32f)
        val spread = 0.05f + width * 0.95f
        for (i in left.indices) {
            val inL = left[i]
            val inR = right[i]
            leftBuffer[writeIndex] = inL
            rightBuffer[writeIndex] = inR
            var wetL = 0f
            var wetR = 0f
            for (tapIndex in taps.indices) {
                // The clamp keeps each read at least one frame back and inside the ring, even if
                // sampleRate differs from the constructor's.
                val delayFrames = (sampleRate * (taps[tapIndex] / 1000f)).roundToInt().coerceIn(1, maxDelayFrames - 1)
                val readIndex = wrap(writeIndex - delayFrames)
                val tL = leftBuffer[readIndex]
                val tR = rightBuffer[readIndex]
                val gain = taps_gain[tapIndex]
                // Later taps cross over more. At full width tap 0 takes 35% of the opposite
                // channel and tap 4 takes 83%.
                val panMix = (0.35f + tapIndex * 0.12f) * spread
                wetL += gain * (tL * (1f - panMix) + tR * panMix)
                wetR += gain * (tR * (1f - panMix) + tL * panMix)
            }
            lpL += (wetL - lpL) * lpAlpha
            lpR += (wetR - lpR) * lpAlpha
            // One-pole highpass that treats the previous lowpass output as its last input.
            hpL = hpAlpha * (hpL + lpL - prevInL)
            hpR = hpAlpha * (hpR + lpR - prevInR)
            prevInL = lpL
            prevInR = lpR
            left[i] = softClip((inL * dry) + (hpL * wet * 1.15f))
            right[i] = softClip((inR * dry) + (hpR * wet * 1.15f))
            writeIndex = wrap(writeIndex + 1)
        }
    }

    private fun wrap(index: Int): Int {
        var value = index
        while (value < 0) value += maxDelayFrames
        while (value >= maxDelayFrames) value -= maxDelayFrames
        return value
    }
}
