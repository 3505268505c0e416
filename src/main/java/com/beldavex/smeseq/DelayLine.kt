/*
 * Circular delay buffer where each call stores one sample and returns the one stored delayFrames
 * calls earlier.
 */
package com.beldavex.smeseq

import kotlin.math.max

internal class DelayLine(size: Int) {
    private val buffer = FloatArray(max(1, size))
    private var index = 0

    fun process(input: Float, delayFrames: Int): Float {
        // Requests beyond the buffer are clamped, so size 100 with 150 requested gives 99.
        val d = delayFrames.coerceIn(0, buffer.size - 1)
        if (d == 0) {
            buffer[index] = input
            index++
            if (index >= buffer.size) {
                index = 0
            }
            return input
        }
        // The loop wraps negative positions back into the ring.
        var readIndex = index - d
        while (readIndex < 0) {
            readIndex += buffer.size
        }
        val out = buffer[readIndex]
        buffer[index] = input
        index++
        if (index >= buffer.size) {
            index = 0
        }
        return out
    }
}
