/*
 * Applies a stereo tape-style delay in place to blocks of left and right samples. Ring buffers
 * hold up to three seconds per channel at the constructor's sample rate. They keep their contents
 * across process calls through writeIndex, so one instance serves one continuous stream. Each call
 * turns the 0..127 mixer values into gains and picks a delay in milliseconds or in tempo-synced
 * beats. It then reads, writes and mixes frame by frame.
 */
package com.beldavex.smeseq

import kotlin.math.max
import kotlin.math.roundToInt

class TapeDelayProcessor(sampleRate: Int) : EffectProcessor {
    private val maxDelayFrames = max(1, sampleRate * 3)
    private val leftBuffer = FloatArray(maxDelayFrames)
    private val rightBuffer = FloatArray(maxDelayFrames)
    private var writeIndex = 0

    override fun process(left: FloatArray, right: FloatArray, effect: MixerEffectData, sampleRate: Int, bpm: Int) {
        val wet = effect.wetLevel.coerceIn(0, 127) / 127f
        val dry = effect.dryLevel.coerceIn(0, 127) / 127f
        // Feedback is capped at 0.88 so repeats always decay, e.g. 127 gives 0.88 and 64 gives
        // about 0.44.
        val feedback = (effect.feedback.coerceIn(0, 127) / 127f) * 0.88f
        val stereoWidth = effect.stereoWidth.coerceIn(0, 127) / 127f
        // The clamp keeps the read position inside the buffer and at least one frame behind the
        // write position. Longer synced delays are cut back here; a 2 s delay at 48 kHz (96000
        // frames) fits the 144000-frame buffer.
        val delayFrames = delayFrames(effect, sampleRate, bpm).coerceIn(1, maxDelayFrames - 2)

        for (index in left.indices) {
            val read = wrap(writeIndex - delayFrames)
            val delayedLeft = leftBuffer[read]
            val delayedRight = rightBuffer[read]
            val inputLeft = left[index]
            val inputRight = right[index]

            // The left line takes the mono input sum plus the right line's repeat, and the right
            // line takes only the left line's repeat. Repeats therefore alternate between
            // channels.
            leftBuffer[writeIndex] = softClip(inputLeft * 0.5f + inputRight * 0.5f + delayedRight * feedback)
            rightBuffer[writeIndex] = softClip(delayedLeft * feedback)

            // Width 1 keeps the delayed channels apart, and width 0 collapses both to their
            // average. For example, at width 0 a left-only repeat of 1.0 gives 0.5 on each side.
            val mid = (delayedLeft + delayedRight) * 0.5f * (1f - stereoWidth)
            val wetLeft = (delayedLeft * stereoWidth + mid) * wet
            val wetRight = (mid + delayedRight * stereoWidth) * wet
            left[index] = softClip(inputLeft * dry + wetLeft)
            right[index] = softClip(inputRight * dry + wetRight)
            writeIndex = wrap(writeIndex + 1)
        }
    }

    private fun delayFrames(effect: MixerEffectData, sampleRate: Int, bpm: Int): Int {
        if (!effect.sync) {
            // Free time maps 0..127 linearly onto 50..2000 ms, e.g. 127 at 44100 Hz gives 88200
            // frames.
            val freeTimeMs = 50f + (effect.delayTime.coerceIn(0, 127) / 127f) * 1950f
            return max(1, (sampleRate * (freeTimeMs / 1000f)).roundToInt())
        }
        // A synced delay is the beat length times a multiplier in beats. At 120 bpm a beat lasts
        // 0.5 s, so index 7 (one beat) at 48000 Hz gives 24000 frames. Indices above 16 use 12
        // beats.
        val beatSeconds = 60f / bpm.coerceAtLeast(1)
        val multiplier = when (MixerEffectSpecs.syncDelayIndex(effect.delayTime)) {
            0 -> 1f / 6f
            1 -> 0.25f
            2 -> 0.375f
            3 -> 1f / 3f
            4 -> 0.5f
            5 -> 0.75f
            6 -> 2f / 3f
            7 -> 1f
            8 -> 1.5f
            9 -> 4f / 3f
            10 -> 2f
            11 -> 3f
            12 -> 8f / 3f
            13 -> 4f
            14 -> 6f
            15 -> 16f / 3f
            16 -> 8f
            else -> 12f
        }
        return max(1, (sampleRate * beatSeconds * multiplier).roundToInt())
    }

    /**
     * The offsets passed in stay within one buffer length of the range, so each loop runs at most
     * once.
     */
    private fun wrap(index: Int): Int {
        var result = index
        while (result < 0) result += maxDelayFrames
        while (result >= maxDelayFrames) result -= maxDelayFrames
        return result
    }
}
