/*
 * Scales a stereo buffer in place by a volume gain and an equal-power pan law, computing both
 * channel gains once per call.
 */
package com.beldavex.smeseq

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Volume and Pan effect.
 */
internal class VolPanProcessor : EffectProcessor {
    override fun process(
        left: FloatArray,
        right: FloatArray,
        effect: MixerEffectData,
        sampleRate: Int,
        bpm: Int
    ) {
        val volDb = MixerEffectSpecs.volumeDbFromValue(effect.volume)
        val volAmp = dbToAmp(volDb)

        val pan = effect.pan.coerceIn(0, 127)
        // Pan 0 gives full left (cos 0 = 1, sin 0 = 0), 127 gives full right, and the midpoint
        // gives about 0.707 per side.
        val panNorm = pan / 127.0
        val panAngle = panNorm * (PI / 2.0)
        val lGain = cos(panAngle) * volAmp
        val rGain = sin(panAngle) * volAmp

        // Iterates over the left buffer's length, so right must be at least as long.
        for (i in left.indices) {
            left[i] = (left[i] * lGain).toFloat()
            right[i] = (right[i] * rGain).toFloat()
        }
    }
}
