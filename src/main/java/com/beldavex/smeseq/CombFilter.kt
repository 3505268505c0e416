/*
 * Feedback comb filter whose feedback path is smoothed by a one-pole lowpass, with the state kept
 * between calls.
 */
package com.beldavex.smeseq

import kotlin.math.max

internal class CombFilter(size: Int) {
    /**
     * max keeps at least one slot, so a zero or negative size cannot make an empty buffer.
     */
    private val buffer = FloatArray(max(1, size))
    private var index = 0
    private var filterStore = 0f
    private var feedback = 0.7f
    private var damp = 0.2f

    fun set(feedback: Float, damp: Float) {
        this.feedback = feedback.coerceIn(0f, 0.97f)
        this.damp = damp.coerceIn(0f, 0.95f)
    }

    /**
     * Returns the sample stored one full buffer length earlier; damp 0 disables smoothing.
     */
    fun process(input: Float): Float {
        val out = buffer[index]
        filterStore = (out * (1f - damp)) + (filterStore * damp)
        buffer[index] = input + (filterStore * feedback)
        index++
        if (index >= buffer.size) {
            index = 0
        }
        return out
    }
}
